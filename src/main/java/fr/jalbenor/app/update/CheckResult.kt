/*
 * Outcomes of an update check, where only Available carries the update metadata found.
 */
package fr.jalbenor.app.update

sealed interface CheckResult {
    data object UpToDate : CheckResult
    data object Skipped : CheckResult
    data object Failed : CheckResult
    data class Available(val info: UpdateInfo) : CheckResult
}
