/*
 * Serializes a set of message classes and enums for a Flutter channel, and `variant` chooses which
 * set. The values 0, 1 and 2 choose the camera creative types (base, V3 and V4). Any other value
 * chooses the app bridge types. Writing emits a one-byte type tag of 129 or above, then a payload:
 * either the enum's raw int widened to Long, or a list of the object's fields. Reading reverses
 * this: the tag picks a branch, `readValue` decodes the payload recursively, and the list elements
 * are cast by position into the constructor. The tag numbers repeat across variants, so both ends
 * of a channel must build the codec with the same variant.
 */
package app.camera2

import codec.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * `variant` is fixed at construction and read on every call. Only 0, 1 and 2 have their own camera
 * tables; every other integer, negative ones included, falls to the bridge table.
 */
class GeneratedMessageCodec(val variant: Int) : StandardMessageCodec(), MessageCodec<Any?> {
  /**
   * StandardMessageCodec calls this once it has read a type byte, and `buffer` is already past
   * that byte. Any tag not matched in the chosen variant's table is handed back to the standard
   * codec.
   */
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    when (variant) {
    0 -> {
      return when (type) {
        // Enum payloads are a Long. The result is the first constant whose `raw` equals
        // `raw.toInt()`, so a payload of 2 yields the constant with raw 2. A raw value with no
        // matching constant yields null, and so does a null payload.
        129.toByte() -> {
          return (readValue(buffer) as Long?)?.let { raw ->
            CameraCreativeEffect.values().firstOrNull { it.raw == raw.toInt() }
          }
        }
        130.toByte() -> {
          // `as? List<Any>` turns a payload that is not a list into null, and the branch then
          // returns null. A list that is too short throws IndexOutOfBoundsException. An element of
          // the wrong runtime type throws ClassCastException. The generic list cast is unchecked.
          return (readValue(buffer) as? List<Any>)?.let {
            CameraCreativeHandshakeRequest(
              it[0] as Long,
              it[1] as Long,
              it[2] as List<String?>
            )
          }
        }
        131.toByte() -> {
          return (readValue(buffer) as? List<Any>)?.let {
            // Index 0 was written with its own tag 129 inside the list, so `readValue` has already
            // turned it into a CameraCreativeEffect before this cast.
            CameraCreativeSnapshot(
              it[0] as CameraCreativeEffect,
              it[1] as Long
            )
          }
        }
        132.toByte() -> {
          return (readValue(buffer) as? List<Any>)?.let {
            // The snapshot at index 2 comes back already decoded, through the tag 131 branch,
            // during the recursive `readValue` of the list.
            CameraCreativeHandshakeResponse(
              it[0] as Long,
              it[1] as List<String?>,
              it[2] as CameraCreativeSnapshot
            )
          }
        }
        133.toByte() -> {
          return (readValue(buffer) as? List<Any>)?.let {
            CameraCreativeIntent(
              it[0] as String,
              it[1] as CameraCreativeEffect
            )
          }
        }
        else -> super.readValueOfType(type, buffer)
      }
    }
    // Uses the same tag numbers 129 to 133 as variant 0, but builds the V3 classes. A byte stream
    // written by a variant-0 codec therefore decodes here into V3 types without any error.
    1 -> {
      return when (type) {
        129.toByte() -> {
          // The lookup searches CameraCreativeEffectV3, so a raw value that exists only in another
          // effect enum decodes to null.
          return (readValue(buffer) as Long?)?.let { raw ->
            CameraCreativeEffectV3.values().firstOrNull { it.raw == raw.toInt() }
          }
        }
        130.toByte() -> {
          return (readValue(buffer) as? List<Any>)?.let {
            CameraCreativeHandshakeRequestV3(
              it[0] as Long,
              it[1] as Long,
              it[2] as List<String?>
            )
          }
        }
        131.toByte() -> {
          return (readValue(buffer) as? List<Any>)?.let {
            CameraCreativeSnapshotV3(
              it[0] as CameraCreativeEffectV3,
              it[1] as Long
            )
          }
        }
        132.toByte() -> {
          return (readValue(buffer) as? List<Any>)?.let {
            CameraCreativeHandshakeResponseV3(
              it[0] as Long,
              it[1] as List<String>,
              it[2] as CameraCreativeSnapshotV3
            )
          }
        }
        133.toByte() -> {
          return (readValue(buffer) as? List<Any>)?.let {
            CameraCreativeIntentV3(
              it[0] as String,
              it[1] as CameraCreativeEffectV3
            )
          }
        }
        else -> super.readValueOfType(type, buffer)
      }
    }
    // Uses tags 129 to 133 again, this time for the V4 classes. The positional layout matches
    // variants 0 and 1.
    2 -> {
      return when (type) {
        129.toByte() -> {
          return (readValue(buffer) as Long?)?.let { raw ->
            CameraCreativeEffectV4.values().firstOrNull { it.raw == raw.toInt() }
          }
        }
        130.toByte() -> {
          return (readValue(buffer) as? List<Any>)?.let {
            CameraCreativeHandshakeRequestV4(
              it[0] as Long,
              it[1] as Long,
              it[2] as List<String?>
            )
          }
        }
        131.toByte() -> {
          return (readValue(buffer) as? List<Any>)?.let {
            CameraCreativeSnapshotV4(
              it[0] as CameraCreativeEffectV4,
              it[1] as Long
            )
          }
        }
        132.toByte() -> {
          return (readValue(buffer) as? List<Any>)?.let {
            CameraCreativeHandshakeResponseV4(
              it[0] as Long,
              it[1] as List<String?>,
              it[2] as CameraCreativeSnapshotV4
            )
          }
        }
        133.toByte() -> {
          return (readValue(buffer) as? List<Any>)?.let {
            CameraCreativeIntentV4(
              it[0] as String,
              it[1] as CameraCreativeEffectV4
            )
          }
        }
        else -> super.readValueOfType(type, buffer)
      }
    }
    else -> {
      // The bridge table uses tags 129 to 142. Tags 129 to 131 are the three enums, and the
      // message classes are numbered from 132.
      return when (type) {
        129.toByte() -> {
          return (readValue(buffer) as Long?)?.let { raw ->
            ThemeMode.values().firstOrNull { it.raw == raw.toInt() }
          }
        }
        130.toByte() -> {
          return (readValue(buffer) as Long?)?.let { raw ->
            AuthState.values().firstOrNull { it.raw == raw.toInt() }
          }
        }
        131.toByte() -> {
          return (readValue(buffer) as Long?)?.let { raw ->
            NativeOperationKind.values().firstOrNull { it.raw == raw.toInt() }
          }
        }
        132.toByte() -> {
          return (readValue(buffer) as? List<Any>)?.let {
            // The indices follow the writer's order for tag 132: localeTag, themeMode, authState,
            // albumRevision. Elements 1 and 2 arrive already decoded through tags 129 and 130.
            AppBootstrapSnapshot(
              it[0] as String,
              it[1] as ThemeMode,
              it[2] as AuthState,
              it[3] as Long
            )
          }
        }
        133.toByte() -> {
          return (readValue(buffer) as? List<Any>)?.let {
            // The parameters map is decoded by the standard codec, and its values are whatever the
            // sender put in. The cast to `Map<String, Any?>` does not check keys or values.
            FlutterRouteRequest(
              it[0] as String,
              it[1] as Map<String, Any?>,
              it[2] as String
            )
          }
        }
        134.toByte() -> {
          return (readValue(buffer) as? List<Any>)?.let {
            // The progress element must be a Double on the wire. A whole number sent as an integer
            // type fails this cast.
            NativeProgressEvent(
              it[0] as String,
              it[1] as NativeOperationKind,
              it[2] as Double,
              it[3] as String,
              it[4] as Boolean
            )
          }
        }
        135.toByte() -> {
          return (readValue(buffer) as? List<Any>)?.let {
            // Five elements in writer order: the two contract versions, the module version, the
            // artifact id, then the capability list.
            BridgeHandshakeRequest(
              it[0] as Long,
              it[1] as Long,
              it[2] as String,
              it[3] as String,
              it[4] as List<String?>
            )
          }
        }
        136.toByte() -> {
          return (readValue(buffer) as? List<Any>)?.let {
            // Six elements. The capability list is last, at index 5, which matches the writer's
            // order for tag 136.
            BridgeHandshakeResponse(
              it[0] as Long,
              it[1] as String,
              it[2] as String,
              it[3] as String,
              it[4] as String,
              it[5] as List<String?>
            )
          }
        }
        137.toByte() -> {
          return (readValue(buffer) as? List<Any>)?.let {
            HostOperationResult(
              it[0] as Boolean,
              it[1] as String,
              it[2] as String
            )
          }
        }
        138.toByte() -> {
          return (readValue(buffer) as? List<Any>)?.let {
            FlutterReadyEvent(
              it[0] as String,
              it[1] as Long,
              it[2] as String
            )
          }
        }
        139.toByte() -> {
          return (readValue(buffer) as? List<Any>)?.let {
            FlutterPageReadyEvent(
              it[0] as String,
              it[1] as String,
              it[2] as String
            )
          }
        }
        140.toByte() -> {
          return (readValue(buffer) as? List<Any>)?.let {
            FlutterCloseRequest(
              it[0] as String,
              it[1] as String,
              it[2] as String
            )
          }
        }
        141.toByte() -> {
          return (readValue(buffer) as? List<Any>)?.let {
            FlutterDiagnosticEvent(
              it[0] as String,
              it[1] as String,
              it[2] as String,
              it[3] as String,
              it[4] as String
            )
          }
        }
        142.toByte() -> {
          return (readValue(buffer) as? List<Any>)?.let {
            // Four elements: requestId, accepted, code, traceId. The Boolean is at index 1 here,
            // whereas HostOperationResult has it at index 0.
            FlutterRouteAck(
              it[0] as String,
              it[1] as Boolean,
              it[2] as String,
              it[3] as String
            )
          }
        }
        else -> super.readValueOfType(type, buffer)
      }
    }
    }
  }
  /**
   * Matched types write their tag byte, then pass the payload back into this same method. That way
   * nested enums and snapshots inside the field list get their own tags. Anything not matched goes
   * to the standard codec.
   */
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    when (variant) {
    0 -> {
      return when (value) {
        is CameraCreativeEffect -> {
          // `write(129)` stores only the low byte. That is the same byte that `129.toByte()`
          // (which is -127) matches on the read side.
          stream.write(129)
          // Widened to Long so that the standard codec writes a 64-bit value and the reader's `as
          // Long?` cast holds. An Int would be written and read back as an Integer.
          writeValue(stream, value.raw.toLong())
        }
        is CameraCreativeHandshakeRequest -> {
          stream.write(130)
          // The element order here defines the reader's indices for tag 130. Reordering this list
          // requires the same change in `readValueOfType`.
          writeValue(stream, listOf(value.minimumContractVersion, value.maximumContractVersion, value.requestedCapabilities))
        }
        is CameraCreativeSnapshot -> {
          stream.write(131)
          // `value.effect` is a CameraCreativeEffect, so inside the list it is written through the
          // tag 129 branch and not by the standard codec.
          writeValue(stream, listOf(value.effect, value.revision))
        }
        is CameraCreativeHandshakeResponse -> {
          stream.write(132)
          writeValue(stream, listOf(value.negotiatedContractVersion, value.capabilities, value.snapshot))
        }
        is CameraCreativeIntent -> {
          stream.write(133)
          writeValue(stream, listOf(value.requestId, value.effect))
        }
        else -> super.writeValue(stream, value)
      }
    }
    // In this variant only the V3 classes are matched. A base or V4 object falls to the standard
    // codec, which does not know those types.
    1 -> {
      return when (value) {
        is CameraCreativeEffectV3 -> {
          stream.write(129)
          writeValue(stream, value.raw.toLong())
        }
        is CameraCreativeHandshakeRequestV3 -> {
          stream.write(130)
          writeValue(stream, listOf(value.minimumContractVersion, value.maximumContractVersion, value.requestedCapabilities))
        }
        is CameraCreativeSnapshotV3 -> {
          stream.write(131)
          writeValue(stream, listOf(value.effect, value.revision))
        }
        is CameraCreativeHandshakeResponseV3 -> {
          stream.write(132)
          writeValue(stream, listOf(value.negotiatedContractVersion, value.capabilities, value.snapshot))
        }
        is CameraCreativeIntentV3 -> {
          stream.write(133)
          writeValue(stream, listOf(value.requestId, value.effect))
        }
        else -> super.writeValue(stream, value)
      }
    }
    // Same layout as the two tables above, this time for the V4 classes.
    2 -> {
      return when (value) {
        is CameraCreativeEffectV4 -> {
          stream.write(129)
          writeValue(stream, value.raw.toLong())
        }
        is CameraCreativeHandshakeRequestV4 -> {
          stream.write(130)
          writeValue(stream, listOf(value.minimumContractVersion, value.maximumContractVersion, value.requestedCapabilities))
        }
        is CameraCreativeSnapshotV4 -> {
          stream.write(131)
          writeValue(stream, listOf(value.effect, value.revision))
        }
        is CameraCreativeHandshakeResponseV4 -> {
          stream.write(132)
          writeValue(stream, listOf(value.negotiatedContractVersion, value.capabilities, value.snapshot))
        }
        is CameraCreativeIntentV4 -> {
          stream.write(133)
          writeValue(stream, listOf(value.requestId, value.effect))
        }
        else -> super.writeValue(stream, value)
      }
    }
    else -> {
      // Bridge table: the three enums take tags 129 to 131. The message classes follow from 132 to
      // 142, in the same numbering that `readValueOfType` uses.
      return when (value) {
        is ThemeMode -> {
          stream.write(129)
          writeValue(stream, value.raw.toLong())
        }
        is AuthState -> {
          stream.write(130)
          writeValue(stream, value.raw.toLong())
        }
        is NativeOperationKind -> {
          stream.write(131)
          writeValue(stream, value.raw.toLong())
        }
        is AppBootstrapSnapshot -> {
          stream.write(132)
          // themeMode and authState are enums, so they are tagged 129 and 130 inside the list. The
          // reader can therefore cast them directly.
          writeValue(stream, listOf(value.localeTag, value.themeMode, value.authState, value.albumRevision))
        }
        is FlutterRouteRequest -> {
          stream.write(133)
          writeValue(stream, listOf(value.location, value.parameters, value.requestId))
        }
        is NativeProgressEvent -> {
          stream.write(134)
          // The writer emits progress as given. It reaches the reader as a Double only if the
          // field holds one.
          writeValue(stream, listOf(value.operationId, value.kind, value.progress, value.messageKey, value.isTerminal))
        }
        is BridgeHandshakeRequest -> {
          stream.write(135)
          writeValue(stream, listOf(value.minimumContractVersion, value.maximumContractVersion, value.flutterModuleVersion, value.flutterArtifactId, value.requestedCapabilities))
        }
        is BridgeHandshakeResponse -> {
          stream.write(136)
          // This list is read back by index, 0 to 5. Inserting a field in the middle shifts every
          // later index.
          writeValue(stream, listOf(value.negotiatedContractVersion, value.hostAppVersion, value.hostPlatform, value.hostArtifactId, value.sessionId, value.capabilities))
        }
        is HostOperationResult -> {
          stream.write(137)
          writeValue(stream, listOf(value.accepted, value.code, value.traceId))
        }
        is FlutterReadyEvent -> {
          stream.write(138)
          writeValue(stream, listOf(value.sessionId, value.contractVersion, value.flutterArtifactId))
        }
        is FlutterPageReadyEvent -> {
          stream.write(139)
          writeValue(stream, listOf(value.sessionId, value.requestId, value.location))
        }
        is FlutterCloseRequest -> {
          stream.write(140)
          writeValue(stream, listOf(value.sessionId, value.requestId, value.reason))
        }
        is FlutterDiagnosticEvent -> {
          stream.write(141)
          writeValue(stream, listOf(value.sessionId, value.name, value.level, value.code, value.traceId))
        }
        is FlutterRouteAck -> {
          stream.write(142)
          // Field order must stay in step with the tag 142 reader: requestId, accepted, code,
          // traceId.
          writeValue(stream, listOf(value.requestId, value.accepted, value.code, value.traceId))
        }
        else -> super.writeValue(stream, value)
      }
    }
    }
  }
}
