package app.camera2

/** The kind of a native operation reported in a NativeProgressEvent; [raw] is its wire value. */
enum class NativeOperationKind(val raw: Int)
