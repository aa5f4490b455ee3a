// Stand-in for MediaPipe tasks' Delegate: the processor a task asks to run on.
package com.google.mediapipe.tasks.core;

public enum Delegate {
    CPU,
    GPU
}
