/*
 * Lists the steps of the casting flow, from the request to open the device picker through
 * scanning, per-provider searches, device verification and Google Cast UI setup, to closing the
 * picker.
 */
package media.obscured.android.data

/**
 * Each token is the constant's name in lowercase, so keep that pairing when adding an entry.
 */
enum class CastingBreadcrumb(val token: String) {
    PICKER_OPEN_REQUESTED("picker_open_requested"),
    PICKER_MOUNTED("picker_mounted"),
    SCAN_REQUESTED("scan_requested"),
    SCAN_JOB_STARTED("scan_job_started"),
    REQUIREMENTS_CHECKED("requirements_checked"),
    GOOGLE_CAST_SEARCHING("google_cast_searching"),
    SMART_TV_SEARCHING("smart_tv_searching"),
    SHIELD_SEARCHING("shield_searching"),
    VERIFYING_DEVICES("verifying_devices"),
    SCAN_COMPLETED("scan_completed"),
    SCAN_FAILED("scan_failed"),
    GOOGLE_CAST_UI_SETUP_STARTED("google_cast_ui_setup_started"),
    GOOGLE_CAST_UI_SETUP_SUCCEEDED("google_cast_ui_setup_succeeded"),
    GOOGLE_CAST_UI_SETUP_FAILED("google_cast_ui_setup_failed"),
    PICKER_CLOSED("picker_closed"),
}
