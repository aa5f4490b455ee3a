package app.analytics

typealias EventContractBuilder = diagnostics.AbTestEvent
