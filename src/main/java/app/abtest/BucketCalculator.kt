package app.abtest

/** The bucket rule of ExperimentAssigner (SHA-256 of "installId:experimentId", mod 100); it holds no state. */
class BucketCalculator
