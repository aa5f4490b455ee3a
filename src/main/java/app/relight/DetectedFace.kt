/*
 * Holds one detected face: its bounding box, score, source and schema labels, head angles in
 * degrees, five key points and the full landmark list.
 */
package app.relight

import android.graphics.PointF
import android.graphics.Rect

data class DetectedFace(
  @JvmField val bbox: Rect,
  @JvmField val score: Double,
  val source: String,
  val landmarkSchema: String,
  val mid: PointF,
  val eyeDistance: Float,
  val yawDeg: Double,
  val pitchDeg: Double,
  val rollDeg: Double,
  val leftEye: PointF,
  val rightEye: PointF,
  val nose: PointF,
  val mouthLeft: PointF,
  val mouthRight: PointF,
  val landmarks: List<PointD>,
)
