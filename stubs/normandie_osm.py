#!/usr/bin/env python3
# Stands in for an OSM extract of Normandy (none can be had offline): writes a synthetic road network in
# OSM XML for GraphHopper (graphhopper.sh). Usage: normandie_osm.py OUT.osm
import sys

LAT0, LAT1, LON0, LON1 = 48.7, 49.6, -1.4, 1.2
DLAT, DLON = 0.018, 0.0274            # about 2 km each way at 49° N
ROWS, COLS = round((LAT1 - LAT0) / DLAT) + 1, round((LON1 - LON0) / DLON) + 1
MOTORWAY_ROW = 26                     # lat 49.168, near Caen and Lisieux; toll=yes east of lon -0.1 (A13)
BRIDGE_COL = 61                       # lon 0.271, the Pont de Normandie, toll=yes
BENDY = [(48.8, 49.1, -0.95, -0.3), (49.0, 49.3, 0.0, 0.4)]  # Suisse normande, Pays d'Auge


def sea(lat, lon):
    """Baie de Seine and the Seine estuary."""
    return (-1.18 < lon < 0.0 and lat > 49.35) or (0.0 <= lon < 0.2 and 49.375 < lat < 49.47) \
        or (0.2 <= lon < 0.45 and 49.43 < lat < 49.465)


def pos(r, c):
    return LAT0 + r * DLAT, LON0 + c * DLON


def exists(r, c):
    return c == BRIDGE_COL or not sea(*pos(r, c))


nodes, ways = [], []
extra = [1_000_000]


def node_id(r, c):
    return r * COLS + c + 1


def edge(a, b, tags, bendy):
    """One way from grid node a to b; a bendy one zigzags (about 1.28 times the beeline)."""
    refs = [node_id(*a)]
    if bendy:
        (la, oa), (lb, ob) = pos(*a), pos(*b)
        for f, s in ((0.25, 0.2), (0.75, -0.2)):
            lat, lon = la + f * (lb - la), oa + f * (ob - oa)
            lat, lon = (lat + s * DLAT, lon) if la == lb else (lat, lon + s * DLON)
            extra[0] += 1
            nodes.append((extra[0], lat, lon))
            refs.append(extra[0])
    refs.append(node_id(*b))
    ways.append((refs, tags))


for r in range(ROWS):
    for c in range(COLS):
        if exists(r, c):
            nodes.append((node_id(r, c), *pos(r, c)))
for r in range(ROWS):
    for c in range(COLS):
        for (r2, c2), line in (((r, c + 1), r), ((r + 1, c), c)):
            if r2 >= ROWS or c2 >= COLS or not (exists(r, c) and exists(r2, c2)):
                continue
            over_sea = sea(*pos(r, c)) or sea(*pos(r2, c2))
            if over_sea and c != c2:
                continue
            if r == r2 == MOTORWAY_ROW:
                tags = {"highway": "motorway", "oneway": "no", "ref": "A13" if pos(r, c)[1] > -0.1 else "A84"}
                if tags["ref"] == "A13":
                    tags["toll"] = "yes"
            elif over_sea:
                tags = {"highway": "primary", "toll": "yes", "name": "Pont de Normandie"}
            else:
                tags = {"highway": "primary" if line % 5 == 0 else "secondary"}
            lat, lon = pos(r, c)
            bendy = tags["highway"] == "secondary" and any(a <= lat <= b and w <= lon <= e for a, b, w, e in BENDY)
            edge((r, c), (r2, c2), tags, bendy)

with open(sys.argv[1], "w", encoding="utf-8") as out:
    out.write('<?xml version="1.0" encoding="UTF-8"?>\n<osm version="0.6" generator="moto-pluie stubs">\n')
    for i, lat, lon in nodes:
        out.write(f'<node id="{i}" lat="{lat:.6f}" lon="{lon:.6f}"/>\n')
    for i, (refs, tags) in enumerate(ways, 1):
        out.write(f'<way id="{i}">' + "".join(f'<nd ref="{n}"/>' for n in refs)
                  + "".join(f'<tag k="{k}" v="{v}"/>' for k, v in tags.items()) + "</way>\n")
    out.write("</osm>\n")
print(f"{sys.argv[1]}: {len(nodes)} nodes, {len(ways)} ways", file=sys.stderr)
