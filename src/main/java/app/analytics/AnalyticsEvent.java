/*
 * Defines the fixed catalogue of analytics events the app can report. Each constant bundles three
 * public final strings, a module name, a page name and an event identifier, which the constructor
 * sets once. Callers pick a constant and read those three fields; the enum itself does no sending,
 * lookup or validation. The grouping comments above the blocks name an intended module and page,
 * but the reported values are the constructor arguments, and in a few places these differ from the
 * heading or from the constant's own name.
 */
package app.analytics;

/**
 * 埋点事件定义。
 * module : 模块名或业务名称
 * page : 页面名称
 * event : 事件标识
 */
public enum AnalyticsEvent {

    // 启动流程 (launch → launch)
    LAUNCH_START("launch", "launch", "launch_start"),

    // App 升级流程 (app_update → update_popup)
    UPDATE_POPUP_SHOW("app_update", "update_popup", "update_popup_show"),
    /**
     * Show, confirm and cancel share module app_update and page update_popup, so only the event
     * field tells the popup being displayed apart from the user's answer to it.
     */
    UPDATE_POPUP_CONFIRM("app_update", "update_popup", "update_popup_confirm"),
    UPDATE_POPUP_CANCEL("app_update", "update_popup", "update_popup_cancel"),

    // 引导页流程 (launch → onboarding_guide)
    ONBOARDING_GUIDE_VIEW("launch", "onboarding_guide", "onboarding_guide_view"),
    /**
     * The onboarding constants reuse module launch, the same module as LAUNCH_START, and differ
     * from it only by page onboarding_guide. Filtering reports on module launch alone therefore
     * mixes app start with guide interactions.
     */
    ONBOARDING_SKIP_CLICK("launch", "onboarding_guide", "onboarding_skip_click"),
    ONBOARDING_NEXT_CLICK("launch", "onboarding_guide", "onboarding_next_click"),
    ONBOARDING_START_CLICK("launch", "onboarding_guide", "onboarding_start_click"),

    // 一键登录页 (login → register_login)
    REGISTER_LOGIN_VIEW("login", "register_login", "register_login_view"),
    /**
     * The one-step login page groups its view and its three buttons under module login and page
     * register_login. The two verify-code pages below keep the same module and switch only the
     * page.
     */
    LOGIN_ONESTEP_CLICK("login", "register_login", "login_onestep_click"),
    CHANGE_PHONE_CLICK("login", "register_login", "change_phone_click"),
    OTHER_PHONE_CLICK("login", "register_login", "other_phone_click"),

    // 验证码登录页 (login → verify_code_login)
    VERIFY_CODE_LOGIN_VIEW("login", "verify_code_login", "verify_code_login_view"),
    GET_VERIFY_CODE_CLICK("login", "verify_code_login", "get_verify_code_click"),

    // 验证码填写页 (login → verify_code_fill)
    VERIFY_CODE_FILL_VIEW("login", "verify_code_fill", "verify_code_fill_view"),
    /**
     * A result event is still just three strings. This enum carries no success or failure value,
     * so any outcome reported with it has to be supplied apart from this constant.
     */
    VERIFY_CODE_RESULT("login", "verify_code_fill", "verify_code_result"),
    RESEND_VERIFY_CODE_CLICK("login", "verify_code_fill", "resend_verify_code_click"),

    // 相机主界面 (camera → camera)
    CAMERA_PAGE_CREATE("camera", "camera", "camera_page_create"),
    /**
     * Every constant in the camera block passes camera for both module and page. Inside this block
     * the event string is the only field that tells one constant from another.
     */
    CAMERA_VIEW("camera", "camera", "camera_view"),
    AUTO_SAVE_ALBUM_VIEW("camera", "camera", "auto_save_album_view"),
    AUTO_SAVE_ALBUM_CLICK("camera", "camera", "auto_save_album_click"),
    AUTO_SAVE_ALBUM_CANCLE_CLICK("camera", "camera", "auto_save_album_cancle_click"),
    PERMISSION_NOTICE_CUSTOM_POP_VIEW("camera", "camera", "permission_notice_custom_pop_view"),
    PERMISSION_NOTICE_CUSTOM_POP_AGREE("camera", "camera", "permission_notice_custom_pop_agree"),
    PERMISSION_NOTICE_CUSTOM_POP_CANCEL("camera", "camera", "permission_notice_custom_pop_cancel"),
    PERMISSION_NOTICE_SYS_POP_SHOW("camera", "camera", "permission_notice_sys_pop_show"),
    PERMISSION_NOTICE_SYS_POP_AGREE("camera", "camera", "permission_notice_sys_pop_agree"),
    PERMISSION_NOTICE_SYS_POP_REJECT("camera", "camera", "permission_notice_sys_pop_reject"),
    /**
     * The event string here is permission_request_view, without the camera_ prefix of the constant
     * name. It is identical to the event of SETTING_PERMISSION_REQUEST_VIEW, so the two are told
     * apart only by module and page: camera/camera versus setting/setting. A lookup keyed on the
     * event string alone would match both.
     */
    CAMERA_PERMISSION_REQUEST_VIEW("camera", "camera", "permission_request_view"),
    CAMERA_PERMISSION_AGREE_CLICK("camera", "camera", "camera_permission_agree_click"),
    CAMERA_PERMISSION_REJECT_CLICK("camera", "camera", "camera_permission_reject_click"),
    ROUND2_PERMISSION_REQUEST_VIEW("camera", "camera", "round2_permission_request_view"),
    ROUND2_PERMISSION_AGREE_CLICK("camera", "camera", "round2_permission_agree_click"),
    ROUND2_PERMISSION_REJECT_CLICK("camera", "camera", "round2_permission_reject_click"),
    CAMERA_PERMISSION_PART_AGREE_CLICK("camera", "camera", "camera_permission_part_agree_click"),
    /**
     * This event string is permission_setting_click, again without the camera_ prefix. Deriving
     * events from name().toLowerCase() would produce camera_permission_setting_click and miss it.
     */
    CAMERA_PERMISSION_SETTING_CLICK("camera", "camera", "permission_setting_click"),
    GRANT_PERMISSION_CLICK("camera", "camera", "grant_permission_click"),
    GRANT_PERMISSION_NEW_CLICK("camera", "camera", "grant_permission_new_click"),
    NO_PERMISSION_SHUTTER_CLICK("camera", "camera", "no_permission_shutter_click"),
    /**
     * The plain and _new variants of grant-permission and no-permission shutter are separate
     * constants with distinct event strings, so each is counted on its own.
     */
    NO_PERMISSION_SHUTTER_NEW_CLICK("camera", "camera", "no_permission_shutter_new_click"),
    CAMERA_AUTHORIZE_RETAIN_VIEW("camera", "camera", "camera_authorize_retain_view"),
    CAMERA_AUTHORIZE_RETAIN_GO_CLICK("camera", "camera", "camera_authorize_retain_go_click"),
    CAMERA_AUTHORIZE_RETAIN_DECLINE_CLICK("camera", "camera", "camera_authorize_retain_decline_click"),
    CAMERA_NEW_VIEW("camera", "camera", "camera_new_view"),
    SAMPLE_PREVIEW_SWIPE("camera", "camera", "sample_preview_swipe"),
    CAMERA_ONCE_REJECT_VIEW("camera", "camera", "camera_once_reject_view"),
    ONCE_REJECT_GRANT_PERMISSION_CLICK("camera", "camera", "once_reject_grant_permission_click"),
    ONCE_REJECT_NO_PERMISSION_SHUTTER_CLICK("camera", "camera", "once_reject_no_permission_shutter_click"),
    ONCE_REJECT_SAMPLE_PREVIEW_SWIPE("camera", "camera", "once_reject_sample_preview_swipe"),
    CAMERA_NO_PERMISSION_VIEW("camera", "camera", "camera_no_permission_view"),
    NO_PERMISSION_SAMPLE_PREVIEW_SWIPE("camera", "camera", "no_permission_sample_preview_swipe"),
    SYSTEM_PERMISSION_CLICK("camera", "camera", "system_permission_click"),
    SYSTEM_PERMISSION_VIEW("camera", "camera", "system_permission_view"),
    SYSTEM_PERMISSION_CANCEL_CLICK("camera", "camera", "system_permission_cancel_click"),
    SHUTTER_CLICK("camera", "camera", "shutter_click"),
    SWITCH_CLICK("camera", "camera", "switch_click"),
    ZOOM_SELECT_CLICK("camera", "camera", "zoom_select_click"),
    ZOOM_PINCH_ADJUST_DRAG_END("camera", "camera", "zoom_pinch_adjust_drag_end"),
    SWITCH_FRONT_WIDE_CLICK("camera", "camera", "switch_front_wide_click"),
    FLASH_CLICK("camera", "camera", "flash_click"),
    TIMER_CLICK("camera", "camera", "timer_click"),
    RATIO_CLICK("camera", "camera", "ratio_click"),
    FILTER_CLICK("camera", "camera", "filter_click"),
    FILTER_SELECT_CLICK("camera", "camera", "filter_select_click"),
    FILTER_DETAIL_CLICK("camera", "camera", "filter_detail_click"),
    COLOR_PANEL_ENTRY_CLICK("camera", "camera", "color_panel_entry_click"),
    COLOR_SLIDER_DRAG_END("camera", "camera", "color_slider_drag_end"),
    AWB_TOGGLE_CLICK("camera", "camera", "awb_toggle_click"),
    INDOOR_AWB_TOGGLE_CLICK("camera", "camera", "indoor_awb_toggle_click"),
    OUTDOOR_AWB_TOGGLE_CLICK("camera", "camera", "outdoor_awb_toggle_click"),
    COLOR_PANEL_CLOSE_CLICK("camera", "camera", "color_panel_close_click"),
    EXPOSURE_PANEL_ENTRY_CLICK("camera", "camera", "exposure_panel_entry_click"),
    EXPOSURE_SLIDER_DRAG_END("camera", "camera", "exposure_slider_drag_end"),
    AUTO_EXPOSURE_TOGGLE_CLICK("camera", "camera", "auto_exposure_toggle_click"),
    EXPOSURE_PANEL_CLOSE_CLICK("camera", "camera", "exposure_panel_close_click"),
    MORE_PANEL_ENTRY_CLICK("camera", "camera", "more_panel_entry_click"),
    GRID_LINES_CLICK("camera", "camera", "grid_lines_click"),
    MORE_SETTING_ENTER_CLICK("camera", "camera", "more_setting_enter_click"),
    MORE_PANEL_CLOSE_CLICK("camera", "camera", "more_panel_close_click"),
    CREATIVE_ENTRY_CLICK("camera", "camera", "creative_entry_click"),
    CAMERA_TIMESTAMP_CLICK("camera", "camera", "camera_timestamp_click"),
    CREATIVE_COLLAPSE_CLICK("camera", "camera", "creative_collapse_click"),
    SLIDER_COLLAPSE_CLICK("camera", "camera", "slider_collapse_click"),
    CREATIVE_EFFECT_CLICK("camera", "camera", "creative_effect_click"),
    SHINE_SWITCH_CLICK("camera", "camera", "shine_switch_click"),
    CREATIVE_NONE_CLICK("camera", "camera", "creative_none_click"),
    CREATIVE_EFFECT_SWIPE("camera", "camera", "creative_effect_swipe"),
    CREATIVE_COLOR_SWITCH_CLICK("camera", "camera", "creative_color_switch_click"),
    COLLAGE_AREA_ADJUST("camera", "camera", "collage_area_adjust"),
    COLLAGE_QUOTE_EDIT_ENTER("camera", "camera", "collage_quote_edit_enter"),
    COLLAGE_QUOTE_RANDOM("camera", "camera", "collage_quote_random"),
    COLLAGE_QUOTE_EDIT_SAVE("camera", "camera", "collage_quote_edit_save"),
    CREATIVE_MATERIAL_SWITCH_CLICK("camera", "camera", "creative_material_switch_click"),
    MORE_SAMPLE_PAGE_ENTER("camera", "camera", "more_sample_page_enter"),
    CATEGORY_TAB_SWITCH("camera", "camera", "category_tab_switch"),
    /**
     * Material exposure and the click-to-shoot action share the camera module and page with every
     * other camera event; only their event identifiers separate them.
     */
    MATERIAL_EXPOSE("camera", "camera", "material_expose"),
    MATERIAL_CLICK_SHOOT("camera", "camera", "material_click_shoot"),
    FILTER_SWIPE("camera", "camera", "filter_swipe"),
    /**
     * The photo capture outcome is reported under camera/camera. The save to the system album is a
     * different constant, PHOTO_SAVE_RESULT, with module import and page system_album.
     */
    PHOTO_TAKE_RESULT("camera", "camera", "photo_take_result"),
    IMPORT_IMAGE_CLICK("camera", "camera", "import_image_click"),
    SANDBOX_ALBUM_CLICK("camera", "camera", "sandbox_album_click"),

    // 滤镜详情页 (filter → filter_detail)
    FILTER_DETAIL_VIEW("filter", "filter_detail", "filter_detail_view"),
    /**
     * The filter detail page has its own module, filter, while FILTER_DETAIL_CLICK in the camera
     * block is the click that leads there and is reported under camera/camera.
     */
    FILTER_IMPORT_IMAGE_CLICK("filter", "filter_detail", "filter_import_image_click"),
    CAPTURE_NOW_CLICK("filter", "filter_detail", "capture_now_click"),

    // 设置 (setting → setting)
    SETTING_VIEW("setting", "setting", "setting_view"),
    SAVE_ALBUM_TOGGLE_CLICK("setting", "setting", "save_album_toggle_click"),
    KEEP_ORIGINAL_TOGGLE_CLICK("setting", "setting", "keep_original_toggle_click"),
    /**
     * This shares its event string permission_request_view with CAMERA_PERMISSION_REQUEST_VIEW.
     * Module setting and page setting are what keep the two distinguishable.
     */
    SETTING_PERMISSION_REQUEST_VIEW("setting", "setting", "permission_request_view"),
    SETTING_PERMISSION_AGREE_CLICK("setting", "setting", "setting_permission_agree_click"),
    SETTING_PERMISSION_REJECT_CLICK("setting", "setting", "setting_permission_reject_click"),
    SETTING_PERMISSION_PART_AGREE_CLICK("setting", "setting", "setting_permission_part_agree_click"),
    PERMISSION_APP_FOREGROUND_ONLY_CLICK("setting", "setting", "permission_app_foreground_only_click"),
    KEEP_ORIGINAL_INFO_CLICK("setting", "setting", "keep_original_info_click"),
    KEEP_ORIGINAL_INFO_VIEW("setting", "setting", "keep_original_info_view"),
    KEEP_ORIGINAL_INFO_CLOSE_CLICK("setting", "setting", "keep_original_info_close_click"),
    MIRROR_FRONT_TOGGLE_CLICK("setting", "setting", "mirror_front_toggle_click"),
    PROFILE_ENTRY_CLICK("setting", "setting", "profile_entry_click"),
    LEVEL_METER_TOGGLE_CLICK("setting", "setting", "level_meter_toggle_click"),
    SAVE_LOCATION_TOGGLE_CLICK("setting", "setting", "save_location_toggle_click"),
    RATE_APP_CLICK("setting", "setting", "rate_app_click"),
    SLOT_ENTRY_CLICK("setting", "setting", "slot_entry_click"),
    FEEDBACK_ENTRY_CLICK("setting", "setting", "feedback_entry_click"),
    ABOUT_LUMAQ_CLICK("setting", "setting", "about_lumaq_click"),
    /**
     * The entry click is reported on page setting. The screen it opens reports its view as page
     * clear_cache_backup in the block below, so one user flow spans two page values.
     */
    CLEAR_CACHE_BACKUP_CLICK("setting", "setting", "clear_cache_backup_click"),
    DELETE_ACCOUNT_ENTRY_CLICK("setting", "setting", "delete_account_entry_click"),
    DELETE_ACCOUNT_CONFIRM_CLICK("setting", "setting", "delete_account_confirm_click"),
    DELETE_ACCOUNT_CANCEL_CLICK("setting", "setting", "delete_account_cancel_click"),
    DELETE_ACCOUNT_RESULT("setting", "setting", "delete_account_result"),
    LOGOUT_ENTRY_CLICK("setting", "setting", "logout_entry_click"),
    LOGOUT_CONFIRM_CLICK("setting", "setting", "logout_confirm_click"),
    LOGOUT_CANCEL_CLICK("setting", "setting", "logout_cancel_click"),

    // 最近删除页面 (setting → recently_deleted)
    RECENTLY_DELETED_VIEW("setting", "recently_deleted", "recently_deleted_view"),

    // 意见与服务页面 (setting → feedback)
    FEEDBACK_VIEW("setting", "feedback", "feedback_view"),

    // 关于页面 (setting → about_lumaq)
    ABOUT_LUMAQ_VIEW("setting", "about_lumaq", "about_lumaq_view"),
    PRIVACY_POLICY_CLICK("setting", "about_lumaq", "privacy_policy_click"),
    USER_AGREEMENT_CLICK("setting", "about_lumaq", "user_agreement_click"),
    THIRD_PARTY_SDK_CLICK("setting", "about_lumaq", "third_party_sdk_click"),
    POLICY_PAGE_VIEW("setting", "about_lumaq", "policy_page_view"),

    // 清理缓存及备份页面 (setting → clear_cache_backup)
    CLEAR_CACHE_BACKUP_VIEW("setting", "clear_cache_backup", "clear_cache_backup_view"),
    CLEAR_NEGATIVES_CLICK("setting", "clear_cache_backup", "clear_negatives_click"),
    /**
     * Each clear action in this block has a click, a confirm and a cancel constant. All share
     * module setting and page clear_cache_backup and differ only by event string.
     */
    CLEAR_NEGATIVES_CONFIRM_CLICK("setting", "clear_cache_backup", "clear_negatives_confirm_click"),
    CLEAR_NEGATIVES_CANCEL_CLICK("setting", "clear_cache_backup", "clear_negatives_cancel_click"),
    CLEAR_ALL_PHOTOS_CLICK("setting", "clear_cache_backup", "clear_all_photos_click"),
    CLEAR_ALL_PHOTOS_CONFIRM_CLICK("setting", "clear_cache_backup", "clear_all_photos_confirm_click"),
    CLEAR_ALL_PHOTOS_CANCEL_CLICK("setting", "clear_cache_backup", "clear_all_photos_cancel_click"),
    CLEAR_TEMP_FILES_CLICK("setting", "clear_cache_backup", "clear_temp_files_click"),
    CLEAR_TEMP_FILES_CONFIRM_CLICK("setting", "clear_cache_backup", "clear_temp_files_confirm_click"),
    CLEAR_TEMP_FILES_CANCEL_CLICK("setting", "clear_cache_backup", "clear_temp_files_cancel_click"),

    // 照片保存到系统相册 (import → system_album)
    PHOTO_SAVE_RESULT("import", "system_album", "photo_save_result"),

    // 相册主页 (sandbox_album → sandbox_album)
    SANDBOX_ALBUM_PAGE_CREATE("sandbox_album", "sandbox_album", "sandbox_album_page_create"),
    /**
     * Constants for page sandbox_album are declared in two separate blocks, split by
     * PHOTO_SAVE_ALBUM_CLICK. The reported values come only from the arguments, but declaration
     * order fixes ordinal() and the order of values().
     */
    SANDBOX_ALBUM_VIEW("sandbox_album", "sandbox_album", "sandbox_album_view"),
    SAVE_ALBUM_CLICK("sandbox_album", "sandbox_album", "save_album_click"),
    ALBUM_MODE_SWITCH("sandbox_album", "sandbox_album", "album_mode_switch"),
    ALBUM_PHOTO_SWITCH("sandbox_album", "sandbox_album", "album_photo_switch"),
    ALBUM_PHOTO_RELIGHTING_CLICK("sandbox_album", "sandbox_album", "album_photo_relighting_click"),
    ALBUM_TIMESTAMP_CLICK("sandbox_album", "sandbox_album", "album_timestamp_click"),
    ALBUM_SHARE_CLICK("sandbox_album", "sandbox_album", "album_share_click"),
    ALBUM_DELETE_CLICK("sandbox_album", "sandbox_album", "album_delete_click"),
    ALBUM_COMPARE("sandbox_album", "sandbox_album", "album_compare"),

    // 照片详情页 (sandbox_album → photo_detail)
    PHOTO_SAVE_ALBUM_CLICK("sandbox_album", "photo_detail", "photo_save_album_click"),

    // 相册主页 (sandbox_album → sandbox_album)
    RETURN_CAMERA_CLICK("sandbox_album", "sandbox_album", "return_camera_click"),
    /**
     * These mirror the camera block's AUTO_SAVE_ALBUM_* constants but carry a sandbox_ prefix in
     * the event string and module sandbox_album, so the same prompt is counted separately on each
     * screen.
     */
    SANDBOX_AUTO_SAVE_ALBUM_VIEW("sandbox_album", "sandbox_album", "sandbox_auto_save_album_view"),
    SANDBOX_AUTO_SAVE_ALBUM_CLICK("sandbox_album", "sandbox_album", "sandbox_auto_save_album_click"),
    SANDBOX_AUTO_SAVE_ALBUM_CANCLE_CLICK("sandbox_album", "sandbox_album", "sandbox_auto_save_album_cancle_click"),
    SANDBOX_AUTO_SAVE_ALBUM_NO_MORE_CLICK("sandbox_album", "sandbox_album", "sandbox_auto_save_album_no_more_click"),
    ALBUM_FILTER_CLICK("sandbox_album", "sandbox_album", "album_filter_click"),
    ALBUM_FILTER_SELECT_CLICK("sandbox_album", "sandbox_album", "album_filter_select_click"),
    ALBUM_PHOTO_CLICK("sandbox_album", "sandbox_album", "photo_click_click"),
    PHOTO_RELIGHTING_CLICK("sandbox_album", "sandbox_album", "photo_relighting_click"),
    RELIGHTING_ENTRY_RESULT("sandbox_album", "sandbox_album", "relighting_entry_result"),
    ALBUM_PHOTO_DELETE_CLICK("sandbox_album", "sandbox_album", "album_photo_delete_click"),

    // 照片详情页 (sandbox_album → photo_detail)
    PHOTO_DETAIL_PAGE_CREATE("sandbox_album", "photo_detail", "photo_detail_page_create"),
    /**
     * Page photo_detail under module sandbox_album is also used by PHOTO_SAVE_ALBUM_CLICK,
     * declared earlier in its own block. Both sit under the same module and page despite being
     * apart in the source.
     */
    PHOTO_DETAIL_VIEW("sandbox_album", "photo_detail", "photo_detail_view"),
    PHOTO_SHARE_CLICK("sandbox_album", "photo_detail", "photo_share_click"),
    TIMESTAMP_CLICK("sandbox_album", "photo_detail", "timestamp_click"),
    PHOTO_DELETE_CLICK("sandbox_album", "photo_detail", "photo_delete_click"),
    PHOTO_COMPARE("sandbox_album", "photo_detail", "photo_compare"),

    // 照片编辑页 (editor → photo_edit)
    PHOTO_EDIT_VIEW("editor", "photo_edit", "photo_edit_view"),
    /**
     * The event string is element_click, which does not follow the constant name. A report entry
     * named element_click maps back to this constant, not to one with timestamp in its event.
     */
    EDIT_TIMESTAMP_CLICK("editor", "photo_edit", "element_click"),
    EDIT_SAVE_CLICK("editor", "photo_edit", "edit_save_click"),
    EDIT_SAVE_RESULT("editor", "photo_edit", "edit_save_result"),

    // AI 重打光流程
    RELIGHTING_PAGE_CREATE("relighting", "relighting", "relighting_page_create"),
    /**
     * Page photo_detail appears here under module relighting, while the photo detail block uses
     * module sandbox_album for the same page. A page name alone therefore does not identify a
     * single module.
     */
    RELIGHTING_ENTRY_CLICK("relighting", "photo_detail", "relighting_entry_click"),
    RELIGHTING_CHECK_RESULT("relighting", "photo_detail", "relighting_check_result"),
    RELIGHTING_TASK_START("relighting", "relighting_loading", "relighting_task_start"),
    RELIGHTING_LOADING_STAGE_RESULT("relighting", "relighting_loading", "relighting_loading_stage_result"),
    /**
     * Unlike its neighbours, this constant passes module ai_inference while keeping page
     * relighting_loading. Grouping by module moves it out of the relighting flow.
     */
    RELIGHTING_TEMPLATE_GENERATE_FINISH("ai_inference", "relighting_loading", "relighting_template_generate_finish"),
    RELIGHTING_FIRST_FRAME_RESULT("relighting", "relighting_loading", "relighting_first_frame_result"),
    RELIGHTING_LOADING_CANCEL_CLICK("relighting", "relighting_loading", "relighting_loading_cancel_click"),
    /**
     * The relighting task constants run from start through loading stage, first frame, cancel and
     * final result. All but the template constant above share module relighting and page
     * relighting_loading.
     */
    RELIGHTING_TASK_RESULT("relighting", "relighting_loading", "relighting_task_result"),

    // AI 重打光编辑页 (页面 relighting_editor)
    RELIGHTING_EDITOR_SHOW("relighting", "relighting_editor", "relighting_editor_show"),
    /**
     * Light position and strength changes pass module light_editor, not relighting, though they
     * share page relighting_editor with the rest of this block.
     */
    LIGHT_POSITION_DRAG_END("light_editor", "relighting_editor", "light_position_drag_end"),
    LIGHT_STRENGTH_CHANGE("light_editor", "relighting_editor", "light_strength_change"),
    RELIGHTING_COMPARE("relighting", "relighting_editor", "relighting_compare"),
    RELIGHTING_RESET_CLICK("relighting", "relighting_editor", "relighting_reset_click"),
    /**
     * Reset is split into click, confirm and cancel constants, matching the confirm/cancel pattern
     * used by the setting page's delete, logout and clear actions.
     */
    RELIGHTING_RESET_CONFIRM("relighting", "relighting_editor", "relighting_reset_confirm"),
    RELIGHTING_RESET_CANCEL("relighting", "relighting_editor", "relighting_reset_cancel"),
    RELIGHTING_BACK_CLICK("relighting", "relighting_editor", "relighting_back_click"),
    RELIGHTING_SAVE_CLICK("relighting", "relighting_editor", "relighting_save_click"),
    RELIGHTING_SAVE_RESULT("relighting", "relighting_editor", "relighting_save_result"),

    // 其他
    SCREENSHOT_TAKE_RESULT("screenshot", "screenshot", "screenshot_take_result");

    /**
     * The three fields are public and final, with no getters. They are read directly and cannot be
     * reassigned once the constructor has run for a constant.
     */
    public final String module; // 模块名
    public final String page;   // 页面名
    public final String event;  // 事件标识

    /**
     * An enum constructor is implicitly private and runs once per constant while the enum class
     * initialises. It does no null or empty check, and each constant above passes three non-empty
     * string literals.
     */
    AnalyticsEvent(String module, String page, String event) {
        this.module = module;
        this.page = page;
        this.event = event;
    }
}
