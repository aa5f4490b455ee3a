// Stand-in for MediaPipe vision tasks' RunningMode: single images or video frames.
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
    IMAGE,
    VIDEO
}
