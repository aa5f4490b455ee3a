/*
 * Wraps a natively created delegate as a TensorFlow Lite Delegate that an interpreter can use
 * through its native handle. Callers fill an Options object with a backend choice and per-backend
 * settings, and its getters turn each enum setting into an int code. The constructor loads the JNI
 * library, initializes TensorFlow Lite, passes the Options to createDelegate and keeps the
 * returned long handle. That handle is shared by the profiling and performance methods and is
 * reset to zero by close, after which the guarded methods do nothing. Static helpers query
 * capabilities and the API version without needing an instance.
 */
package com.qualcomm.qti;

import java.util.HashMap;

import org.tensorflow.lite.Delegate;
import org.tensorflow.lite.TensorFlowLite;

/**
 * {@link org.tensorflow.lite.Delegate} for QNN clients.
 *
 * <p>It acts as a bridge between native code and Java, for java API to initialize QNN Delegate
 * instance.
 */
public class QnnDelegate implements Delegate, AutoCloseable {
  /**
   * The constructor treats this handle value as a failed creation, and close resets the handle to
   * it, so the guarded methods read it as "no native delegate".
   */
  private static final long DELEGATE_HANDLE_INVALID = 0;

  /** Delegate options. */
  public static final class Options {
    /**
     * Backend selector: optionsToCapability maps HTP, GPU and DSP to a capability, while
     * UNDEFINED_BACKEND, the default, leaves the capability INVALID.
     */
    public enum BackendType {
      UNDEFINED_BACKEND(0),
      GPU_BACKEND(1),
      HTP_BACKEND(2),
      DSP_BACKEND(3);

      /**
       * Int code returned by getValue; the Options getters hand out this code rather than the
       * enum, and every enum in this class follows the same pattern.
       */
      private final int value;

      private BackendType(int value) {
        this.value = value;
      }

      public int getValue() {
        return value;
      }
    }

    public enum LogLevel {
      LOG_OFF(0),
      LOG_LEVEL_ERROR(1),
      LOG_LEVEL_WARN(2),
      LOG_LEVEL_INFO(3),
      LOG_LEVEL_VERBOSE(4),
      LOG_LEVEL_DEBUG(5);

      private final int value;

      private LogLevel(int value) {
        this.value = value;
      }

      public int getValue() {
        return value;
      }
    };

    public enum ProfilingOptions {
      PROFILING_OFF(0),
      BASIC_PROFILING(1),
      DETAILED_PROFILING(2),
      LINTING_PROFILING(3);

      private final int value;

      private ProfilingOptions(int value) {
        this.value = value;
      }

      public int getValue() {
        return value;
      }
    };

    public enum GpuPrecision {
      GPU_PRECISION_USER_PROVIDED(0),
      GPU_PRECISION_FP32(1),
      GPU_PRECISION_FP16(2),
      GPU_PRECISION_HYBRID(3);

      private final int value;

      private GpuPrecision(int value) {
        this.value = value;
      }

      public int getValue() {
        return value;
      }
    };

    public enum GpuPerformanceMode {
      GPU_PERFORMANCE_DEFAULT(0),
      GPU_PERFORMANCE_HIGH(1),
      GPU_PERFORMANCE_NORMAL(2),
      GPU_PERFORMANCE_LOW(3);

      private final int value;

      private GpuPerformanceMode(int value) {
        this.value = value;
      }

      public int getValue() {
        return value;
      }
    };

    public enum HtpPerformanceMode {
      HTP_PERFORMANCE_DEFAULT(0),
      HTP_PERFORMANCE_SUSTAINED_HIGH_PERFORMANCE(1),
      HTP_PERFORMANCE_BURST(2),
      HTP_PERFORMANCE_HIGH_PERFORMANCE(3),
      HTP_PERFORMANCE_POWER_SAVER(4),
      HTP_PERFORMANCE_LOW_POWER_SAVER(5),
      HTP_PERFORMANCE_HIGH_POWER_SAVER(6),
      HTP_PERFORMANCE_LOW_BALANCE(7),
      HTP_PERFORMANCE_BALANCE(8);

      private final int value;

      private HtpPerformanceMode(int value) {
        this.value = value;
      }

      public int getValue() {
        return value;
      }
    };

    public enum DspPerformanceMode {
      DSP_PERFORMANCE_DEFAULT(0),
      DSP_PERFORMANCE_SUSTAINED_HIGH_PERFORMANCE(1),
      DSP_PERFORMANCE_BURST(2),
      DSP_PERFORMANCE_HIGH_PERFORMANCE(3),
      DSP_PERFORMANCE_POWER_SAVER(4),
      DSP_PERFORMANCE_LOW_POWER_SAVER(5),
      DSP_PERFORMANCE_HIGH_POWER_SAVER(6),
      DSP_PERFORMANCE_LOW_BALANCE(7),
      DSP_PERFORMANCE_BALANCE(8);

      private final int value;

      private DspPerformanceMode(int value) {
        this.value = value;
      }

      public int getValue() {
        return value;
      }
    };

    public enum HtpPerfCtrlStrategy {
      HTP_PERF_CTRL_MANUAL(0),
      HTP_PERF_CTRL_AUTO(1);

      private final int value;

      private HtpPerfCtrlStrategy(int value) {
        this.value = value;
      }

      public int getValue() {
        return value;
      }
    };

    public enum DspPerfCtrlStrategy {
      DSP_PERF_CTRL_MANUAL(0),
      DSP_PERF_CTRL_AUTO(1);

      private final int value;

      private DspPerfCtrlStrategy(int value) {
        this.value = value;
      }

      public int getValue() {
        return value;
      }
    };

    public enum HtpPdSession {
      HTP_PD_SESSION_UNSIGNED(0),
      HTP_PD_SESSION_SIGNED(1);

      private final int value;

      private HtpPdSession(int value) {
        this.value = value;
      }

      public int getValue() {
        return value;
      }
    };

    public enum DspPdSession {
      DSP_PD_SESSION_UNSIGNED(0),
      DSP_PD_SESSION_SIGNED(1),
      DSP_PD_SESSION_ADAPTIVE(2);

      private final int value;

      private DspPdSession(int value) {
        this.value = value;
      }

      public int getValue() {
        return value;
      }
    };

    /**
     * HTP precision also chooses the capability: QUANTIZED maps to HTP_RUNTIME_QUANTIZED and FP16
     * maps to HTP_RUNTIME_FP16.
     */
    public enum HtpPrecision {
      HTP_PRECISION_QUANTIZED(0),
      HTP_PRECISION_FP16(1);

      private final int value;

      private HtpPrecision(int value) {
        this.value = value;
      }

      public int getValue() {
        return value;
      }
    };

    public enum HtpUseConvHmx {
      HTP_CONV_HMX_OFF(0),
      HTP_CONV_HMX_ON(1);

      private final int value;

      private HtpUseConvHmx(int value) {
        this.value = value;
      }

      public int getValue() {
        return value;
      }
    };

    public enum HtpUseFoldRelu {
      HTP_FOLD_RELU_OFF(0),
      HTP_FOLD_RELU_ON(1);

      private final int value;

      private HtpUseFoldRelu(int value) {
        this.value = value;
      }

      public int getValue() {
        return value;
      }
    };

    public enum HtpOptimizationStrategy {
      HTP_OPTIMIZE_FOR_INFERENCE(0),
      HTP_OPTIMIZE_FOR_PREPARE(1),
      HTP_OPTIMIZE_FOR_INFERENCE_O3(2);

      private final int value;

      private HtpOptimizationStrategy(int value) {
        this.value = value;
      }

      public int getValue() {
        return value;
      }
    };

    /**
     * Describes one op package as four strings plus an op map. The constructor copies the map, so
     * later edits to the caller's map do not reach this object, but getOpsMap returns the stored
     * copy itself. A null map makes the HashMap copy constructor throw NullPointerException.
     */
    public static final class OpPackageInfo{
      private String opPackageName;
      private String opPackagePath;
      private String interfaceProvider;
      private String opPackageTarget;
      private HashMap<String, String> opPackageOpsMap = null;
      public OpPackageInfo(String opPackageName,
                           String opPackagePath,
                           String interfaceProvider,
                           String opPackageTarget,
                           HashMap<String, String> opPackageOpsMap) {
          this.opPackageName = opPackageName;
          this.opPackagePath = opPackagePath;
          this.interfaceProvider = interfaceProvider;
          this.opPackageTarget = opPackageTarget;
          this.opPackageOpsMap = new HashMap<>(opPackageOpsMap);
      }

      public String getInterfaceProvider() {
        return this.interfaceProvider;
      }

      public String getOpPackageName() {
        return this.opPackageName;
      }

      public String getOpPackagePath() {
        return this.opPackagePath;
      }

      public String getOpPackageTarget() {
        return this.opPackageTarget;
      }

      public HashMap<java.lang.String, java.lang.String> getOpsMap() {
        return this.opPackageOpsMap;
      }
    }

    /**
     * Defaults used when no setter is called; with the backend left undefined, the capability
     * check runs with INVALID.
     */
    private BackendType backendType = BackendType.UNDEFINED_BACKEND;
    private String libraryPath = null;
    private String skelLibraryDir = null;
    private GpuPrecision gpuPrecision = GpuPrecision.GPU_PRECISION_USER_PROVIDED;
    private GpuPerformanceMode gpuPerformanceMode = GpuPerformanceMode.GPU_PERFORMANCE_HIGH;
    private HtpPerformanceMode htpPerformanceMode = HtpPerformanceMode.HTP_PERFORMANCE_DEFAULT;
    private HtpPrecision htpPrecision = HtpPrecision.HTP_PRECISION_FP16;
    private HtpPdSession htpPdSession = HtpPdSession.HTP_PD_SESSION_UNSIGNED;
    private HtpOptimizationStrategy htpOptimizationStrategy = HtpOptimizationStrategy.HTP_OPTIMIZE_FOR_INFERENCE;
    private HtpPerfCtrlStrategy htpPerfCtrlStrategy = HtpPerfCtrlStrategy.HTP_PERF_CTRL_MANUAL;
    private HtpUseConvHmx htpUseConvHmx = HtpUseConvHmx.HTP_CONV_HMX_ON;
    private HtpUseFoldRelu htpUseFoldRelu = HtpUseFoldRelu.HTP_FOLD_RELU_OFF;
    private DspPerformanceMode dspPerformanceMode = DspPerformanceMode.DSP_PERFORMANCE_DEFAULT;
    private DspPdSession dspPdSession = DspPdSession.DSP_PD_SESSION_UNSIGNED;
    private DspPerfCtrlStrategy dspPerfCtrlStrategy = DspPerfCtrlStrategy.DSP_PERF_CTRL_MANUAL;
    private LogLevel logLevel = LogLevel.LOG_OFF;
    private ProfilingOptions profiling = ProfilingOptions.PROFILING_OFF;
    /**
     * Stays null until setOpPackageOptions is called; getOpPackageInfosLength reports 0 in that
     * case.
     */
    private OpPackageInfo[] opPackageInfos = null;
    private String cacheDir = null;
    private String modelToken = null;
    /**
     * Both skip arrays stay null unless their setter is called with a non-null array.
     */
    private int[] skipNodeIds = null;
    private int[] skipOps = null;

    /**
     * Each enum getter returns the setting's int code rather than the enum constant, for example 2
     * for HTP_BACKEND.
     */
    public int getBackendType() {
      return backendType.getValue();
    }

    public String getCacheDir() {
      return this.cacheDir;
    }

    /**
     * Get dspPdSession.
     * @return dspPdSession.
     */
    public int getDspPdSession() {
      return dspPdSession.getValue();
    }

    public int getDspPerfCtrlStrategy() {
      return dspPerfCtrlStrategy.getValue();
    }

    /**
     * Get DSP Performance Mode.
     * @return int.
     */
    public int getDspPerformanceMode() {
      return dspPerformanceMode.getValue();
    }

    /**
     * Get GPU performance profile.
     * @return int.
     */
    public int getGpuPerformanceMode() {
      return gpuPerformanceMode.getValue();
    }

    /**
     * Get GPU Precision.
     * @return int.
     */
    public int getGpuPrecision() {
      return gpuPrecision.getValue();
    }

    public int getHtpOptimizationStrategy() {
      return htpOptimizationStrategy.getValue();
    }

    /**
     * Get HTP Protection domain sessions.
     * @return int.
     */
    public int getHtpPdSession() {
      return htpPdSession.getValue();
    }

    public int getHtpPerfCtrlStrategy() {
      return htpPerfCtrlStrategy.getValue();
    }

    /**
     * Get HTP performance profiles.
     * @return int.
     */
    public int getHtpPerformanceMode() {
      return htpPerformanceMode.getValue();
    }

    /**
     * Get HTP precision.
     * @return int.
     */
    public int getHtpPrecision() {
      return htpPrecision.getValue();
    }

    public int getHtpUseConvHmx() {
      return htpUseConvHmx.getValue();
    }

    public int getHtpUseFoldRelu() {
      return htpUseFoldRelu.getValue();
    }

    /**
     * Get library path.
     * @return string.
     */
    public String getLibraryPath() {
      return libraryPath;
    }

    public int getLogLevel() {
      return logLevel.getValue();
    }

    public String getModelToken() {
      return this.modelToken;
    }

    public OpPackageInfo[] getOpPackageInfos() {
      return this.opPackageInfos;
    }

    /**
     * Returns 0 both when no packages were set and when an empty array was set, so callers need
     * not null-check before sizing loops.
     */
    public int getOpPackageInfosLength() {
      if (this.opPackageInfos == null) {
        return 0;
      } else {
        return this.opPackageInfos.length;
      }
    }

    /**
     * Get profiling options.
     * @return int.
     */
    public int getProfiling() {
      return profiling.getValue();
    }

    public String getSkelLibraryDir() {
      return skelLibraryDir;
    }

    public int[] getSkipNodeIds() {
      return skipNodeIds;
    }

    public int[] getSkipOps() {
      return skipOps;
    }

    public void setBackendType(BackendType backendType) {
      this.backendType = backendType;
    }

    public void setCacheDir(String cacheDir) {
      this.cacheDir = cacheDir;
    }

    /**
     * Sets only performance mode and PD session; the DSP perf control strategy keeps its own
     * value.
     */
    public void setDspOptions(DspPerformanceMode dspPerformance,
                              DspPdSession dspPdSession) {
      this.dspPerformanceMode = dspPerformance;
      this.dspPdSession = dspPdSession;
    }

    public void setDspPdSession(DspPdSession dspPdSession) {
      this.dspPdSession = dspPdSession;
    }

    public void setDspPerfCtrlStrategy(DspPerfCtrlStrategy dspPerfCtrlStrategy) {
      this.dspPerfCtrlStrategy = dspPerfCtrlStrategy;
    }

    public void setDspPerformanceMode(DspPerformanceMode dspPerformanceMode) {
      this.dspPerformanceMode = dspPerformanceMode;
    }

    public void setGpuOptions(GpuPerformanceMode mode,
                              GpuPrecision precision) {
      this.gpuPerformanceMode = mode;
      this.gpuPrecision = precision;
    }

    public void setGpuPerformanceMode(GpuPerformanceMode mode) {
      this.gpuPerformanceMode = mode;
    }

    public void setGpuPrecision(GpuPrecision precision) {
      this.gpuPrecision = precision;
    }

    public void setHtpOptimizationStrategy(HtpOptimizationStrategy optimizationStrategy) {
      this.htpOptimizationStrategy = optimizationStrategy;
    }

    /**
     * Updates four HTP settings in one call; perf control strategy, conv HMX and fold ReLU are
     * left as they were.
     */
    public void setHtpOptions(HtpPerformanceMode mode,
                              HtpPrecision precision,
                              HtpPdSession pdSession,
                              HtpOptimizationStrategy optimizationStrategy) {
      this.htpPerformanceMode = mode;
      this.htpPrecision = precision;
      this.htpPdSession = pdSession;
      this.htpOptimizationStrategy = optimizationStrategy;
    }

    public void setHtpPdSession(HtpPdSession pSession) {
      this.htpPdSession = pSession;
    }

    public void setHtpPerfCtrlStrategy(HtpPerfCtrlStrategy strategy) {
      this.htpPerfCtrlStrategy = strategy;
    }

    public void setHtpPerformanceMode(HtpPerformanceMode mode) {
      this.htpPerformanceMode = mode;
    }

    public void setHtpPrecision(HtpPrecision precision) {
      this.htpPrecision = precision;
    }

    public void setHtpUseConvHmx(HtpUseConvHmx convHmx) {
      this.htpUseConvHmx = convHmx;
    }

    public void setHtpUseFoldRelu(HtpUseFoldRelu foldRelu) {
      this.htpUseFoldRelu = foldRelu;
    }

    public void setLibraryPath(String libraryPath) {
      this.libraryPath = libraryPath;
    }

    public void setLogLevel(LogLevel logLevel) {
      this.logLevel = logLevel;
    }

    public void setModelToken(String token) {
      this.modelToken = token;
    }

    /**
     * The array must be non-null, and so must each element, or a NullPointerException is thrown.
     * Each entry is rebuilt through the OpPackageInfo constructor, which copies its map again, so
     * the stored entries share no map with the caller's objects. An empty array stores a
     * zero-length array.
     */
    public void setOpPackageOptions(OpPackageInfo[] opPackageInfos) {
      int packageNums = opPackageInfos.length;
      this.opPackageInfos = new OpPackageInfo[packageNums];
      for (int i = 0; i < packageNums; ++i) {
        this.opPackageInfos[i] = new OpPackageInfo(opPackageInfos[i].getOpPackageName(),
                                                   opPackageInfos[i].getOpPackagePath(),
                                                   opPackageInfos[i].getInterfaceProvider(),
                                                   opPackageInfos[i].getOpPackageTarget(),
                                                   opPackageInfos[i].getOpsMap());
      }
    }

    public void setProfiling(ProfilingOptions profiling) {
      this.profiling = profiling;
    }

    public void setSkelLibraryDir(String skelLibraryDir) {
      this.skelLibraryDir = skelLibraryDir;
    }

    /**
     * A null argument leaves any earlier list in place rather than clearing it. Otherwise the ids
     * are copied element by element, so later changes to the caller's array do not alter the
     * stored one.
     */
    public void setSkipNodeIds(int[] skipNodeIds) {
      if (skipNodeIds != null) {
        int length = skipNodeIds.length;
        this.skipNodeIds = new int[length];
        for (int i = 0; i < length; i++) {
          this.skipNodeIds[i] = skipNodeIds[i];
        }
      }
    }

    /**
     * Same rule as setSkipNodeIds: null keeps the previous list and non-null is copied.
     */
    public void setSkipOps(int[] skipOps) {
      if (skipOps != null) {
        int length = skipOps.length;
        this.skipOps = new int[length];
        for (int i = 0; i < length; i++) {
          this.skipOps[i] = skipOps[i];
        }
      }
    }
  }

  /**
   * Codes for native capability queries. INVALID is what optionsToCapability yields when no
   * backend is set, and the constructor also passes it to hasCapability as the second argument.
   */
  public static enum Capability {
    HTP_RUNTIME_QUANTIZED(0),
    HTP_RUNTIME_FP16(1),
    GPU_RUNTIME(2),
    DSP_RUNTIME(3),
    INVALID(99);

    private final int value;
    private Capability(int value){
      this.value = value;
    }

    public int getValue(){
      return value;
    }
  }

  /**
   * Codes passed to setPerf: performanceVote sends PerformanceVote (0) and performanceRelease
   * sends PerformanceRelease (1).
   */
  public static enum PerformanceAction {
    PerformanceVote(0),
    PerformanceRelease(1);

    private final int value;
    private PerformanceAction(int value){
      this.value = value;
    }

    public int getValue(){
      return value;
    }
  }

  // QnnDelegate Constructor.
  public QnnDelegate(Options options) throws UnsupportedOperationException {
    // The library must be loaded before any native method runs, createDelegate included; a load
    // failure surfaces here as UnsupportedOperationException.
    ensureJNILibraryLoaded();
    TensorFlowLite.init();

    // Set latest delegate handle.
    delegateHandle = createDelegate(options);
    // Throwing on a zero handle means any constructed instance starts with a nonzero handle.
    if (delegateHandle == DELEGATE_HANDLE_INVALID) {
      throw new UnsupportedOperationException(
          "ERROR: Creation of QnnDelegate failed, return DELEGATE_HANDLE_INVALID.");
    }
    // Worked example: HTP_BACKEND with HTP_PRECISION_QUANTIZED maps to HTP_RUNTIME_QUANTIZED, so
    // hasCapability receives code 0 together with INVALID's code. The result only sets what
    // isAvailable reports; creation does not fail when it is false.
    isPlatformSupported = hasCapability(optionsToCapability(options).getValue(),
                                        Capability.INVALID.getValue());
  }

  /**
   * Static, so a caller can probe a capability before building Options; it loads the JNI library
   * first because the query is native.
   */
  public static boolean checkCapability(Capability capability) {
    ensureJNILibraryLoaded();
    return QnnDelegateHasCapability(capability.getValue());
  }

  /**
   * The flag is set only after a successful load, so a failed load is tried again on the next call
   * instead of being remembered.
   */
  private static void ensureJNILibraryLoaded() {
    if (jniLibraryLoaded) {
      return;
    }
    try {
      // Loads the library by the base name in QNN_DELEGATE_JNI; the platform adds its own prefix
      // and suffix to find the file.
      System.loadLibrary(QNN_DELEGATE_JNI);
      jniLibraryLoaded = true;
    } catch (Exception | UnsatisfiedLinkError e) {
      // Re-throw the exception to give more context of the exception.
      throw new UnsupportedOperationException(
          "Failed to load QNN Delegate JNI library: " + e);
    }
  }

  // Get QnnDelegate API Version
  public static int[] getVersion() {
    // The array is filled in fixed order: index 0 major, 1 minor, 2 patch. Unlike checkCapability,
    // this method does not load the JNI library itself.
    int[] out = new int[3];
    out[0] = getApiVersionMajor();
    out[1] = getApiVersionMinor();
    out[2] = getApiVersionPatch();
    return out;
  }

  /**
   * Only HTP depends on a second setting. HTP plus FP16 gives HTP_RUNTIME_FP16, GPU gives
   * GPU_RUNTIME, and UNDEFINED_BACKEND gives INVALID. It reads Options' private fields directly,
   * which the nesting allows.
   */
  private static Capability optionsToCapability(Options options) {
    Capability capability = Capability.INVALID;
    if (options.backendType == Options.BackendType.HTP_BACKEND) {
      if (options.htpPrecision == Options.HtpPrecision.HTP_PRECISION_QUANTIZED) {
        // HTP quantized mode.
        capability = Capability.HTP_RUNTIME_QUANTIZED;
      } else if (options.htpPrecision == Options.HtpPrecision.HTP_PRECISION_FP16) {
        // HTP fp16 mode.
        capability = Capability.HTP_RUNTIME_FP16;
      }
    } else if (options.backendType == Options.BackendType.GPU_BACKEND) {
      capability = Capability.GPU_RUNTIME;
    } else if (options.backendType == Options.BackendType.DSP_BACKEND) {
      capability = Capability.DSP_RUNTIME;
    }
    return capability;
  }

  // RAII release.
  @Override
  public void close() {
    // Safe to call twice: the first call deletes the native delegate and zeroes the handle, and
    // later calls skip deletion. After that, getProfilingResult and the performance methods return
    // early.
    if (delegateHandle != DELEGATE_HANDLE_INVALID) {
      deleteDelegate(delegateHandle);
      delegateHandle = DELEGATE_HANDLE_INVALID;
    }
  }

  public boolean enableHtpQuickResponse() {
    // Forwards the stored handle to the native heartbeat call and returns that call's boolean
    // result.
    return enableHtpHeartbeat(this.delegateHandle);
  }

  /**
   * TensorFlow Lite reads this handle to apply the delegate; it is 0 once close has run.
   */
  public long getNativeHandle() {
    return delegateHandle;
  }

  public byte[] getProfilingResult() {
    // After close, returns an empty array instead of passing a zero handle to native code.
    if (delegateHandle == DELEGATE_HANDLE_INVALID) {
      // QNN delegate instance has been deleted.
      return new byte[0];
    }
    return getProfilingResultImp(delegateHandle);
  }

  /**
   * Reflects only the capability check made in the constructor; close does not change it.
   */
  public boolean isAvailable() {
    return isPlatformSupported;
  }

  public void performanceRelease() {
    // Does nothing after close, because setPerf would otherwise receive a zero handle.
    if (delegateHandle == DELEGATE_HANDLE_INVALID) {
      // QNN delegate instance has been deleted.
      return;
    }
    setPerf(delegateHandle, PerformanceAction.PerformanceRelease.getValue());
  }

  public void performanceVote() {
    // Same guard as performanceRelease; only the action code sent to setPerf differs.
    if (delegateHandle == DELEGATE_HANDLE_INVALID) {
      // QNN delegate instance has been deleted.
      return;
    }
    setPerf(delegateHandle, PerformanceAction.PerformanceVote.getValue());
  }

  /**
   * Receives the whole Options object; a return of DELEGATE_HANDLE_INVALID makes the constructor
   * throw.
   */
  private static native long createDelegate(Options options);

  private static native void deleteDelegate(long delegateHandle);

  private native boolean enableHtpHeartbeat(long delegateHandle);

  private native byte[] getProfilingResultImp(long delegateHandle);

  private static native void setPerf(long delegateHandle, int perfAction);

  /**
   * In this class the second argument is always INVALID's code, passed by the constructor.
   */
  private static native boolean hasCapability(int capabilityCode, int enumSize);

  /**
   * Public and static, so it can be called directly, though only checkCapability makes sure the
   * library is loaded first.
   */
  public static native boolean QnnDelegateHasCapability(int capabilityCode);

  private static native int getApiVersionMajor();

  private static native int getApiVersionMinor();

  private static native int getApiVersionPatch();

  // Track current delegate handle.
  private long delegateHandle = DELEGATE_HANDLE_INVALID;
  /**
   * Starts true and is always overwritten by the constructor's capability check.
   */
  private boolean isPlatformSupported = true;
  private static final String QNN_DELEGATE_JNI = "qnn_delegate_jni";
  /**
   * Volatile so a thread sees the flag once another thread has set it after loading.
   */
  private static volatile boolean jniLibraryLoaded;

}
