package app.camera3

/**
 * The relight page's status: the model is downloading, the relit photo is generated and ready, or
 * the task failed.
 */
enum class DownloadState { DOWNLOADING, GENERATED, ERROR }
