package app.relight.debug

/** The captcha service the backend asked the SMS login to use. */
enum class CaptchaProvider {
    UNKNOWN,
    ALIYUN,
}
