package reporting

/** The push registration callback reports its outcome on the registration's trace span. */
typealias StatusReporter = diagnostics.TraceSpan
