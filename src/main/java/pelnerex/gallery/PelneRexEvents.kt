/*
 * Declares the trace event specs for the animal meme catalog, prepare, preview and asset flows.
 * Each spec names an event and action, lists the allowed values of an attribute where one exists,
 * and lists the error codes a span may fail with. beginCatalog starts a span at once, the three
 * vals are built once and shared, and assetEvent builds a fresh spec on each call.
 */
package pelnerex.gallery

import diagnostics.AbTestEvent
import diagnostics.TraceAttributes
import diagnostics.TraceSpan
import diagnostics.Tracer
import tracing.EventSpecBuilder

object PelneRexEvents {
    fun beginCatalog(refresh: Boolean): TraceSpan {
        val action = if (refresh) "refresh" else "load"
        // The source attribute accepts exactly these five values, kept in insertion order by
        // linkedSetOf.
        val builder = EventSpecBuilder("camera.animal_meme.catalog", action)
        builder.addAttribute(
            "source",
            TraceAttributes.ofValues(linkedSetOf("fresh_cache", "network", "stale_cache", "bundle", "none"))
        )
        builder.addError("network_failed")
        builder.addError("invalid_contract")
        builder.addError("unavailable")
        return Tracer.begin(AbTestEvent(builder))
    }

    val prepareEvent: AbTestEvent = EventSpecBuilder("camera.animal_meme.prepare", "prepare").let { builder ->
        builder.addAttribute("source", TraceAttributes.ofValues(linkedSetOf("confirmed", "network")))
        builder.addError("network_failed")
        builder.addError("oversize")
        builder.addError("not_jpeg")
        builder.addError("decode_failed")
        builder.addError("declaration_mismatch")
        builder.addError("confirmed_asset_invalid")
        AbTestEvent(builder)
    }

    val displayEvent: AbTestEvent = EventSpecBuilder("camera.animal_meme.preview", "display").let { builder ->
        builder.addError("display_failed")
        AbTestEvent(builder)
    }

    val switchEvent: AbTestEvent = EventSpecBuilder("camera.animal_meme.preview", "switch_material").let { builder ->
        builder.addError("prepare_failed")
        builder.addError("display_failed")
        AbTestEvent(builder)
    }

    /**
     * AssetCacheStore passes commit or recover as the action and fails its spans only with the
     * four error codes declared here.
     */
    fun assetEvent(action: String): AbTestEvent {
        val builder = EventSpecBuilder("camera.animal_meme.asset", action)
        builder.addAttribute(
            "result",
            TraceAttributes.ofValues(linkedSetOf("created", "reused", "recovered", "rolled_back"))
        )
        builder.addError("write_failed")
        builder.addError("snapshot_mismatch")
        builder.addError("record_failed")
        builder.addError("asset_missing")
        return AbTestEvent(builder)
    }
}
