package lormetec

/** The public keys that LUT pack signatures are checked against: LUT files and the manifest. */
class LutSigningKeys(
    val storage: ArrayList<ByteArray>,
    val file: ArrayList<ByteArray>,
)
