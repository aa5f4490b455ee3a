/*
 * Fixed lookup from a backend key to the ModelSpec that names the model to load. One CPU_FLOAT16
 * entry uses the TFLITE runtime, and seven other keys use QNN binaries. Each entry pairs a model
 * file with its companion model-io JSON file. Each file name is followed by a number and a
 * 64-character hex string, whose roles are set by ModelSpec.
 */
package app.relight;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/**
 * Declared abstract, so it cannot be instantiated. Its only member is the static map.
 */
public abstract class ModelCatalog {
    /**
     * Built once when the class initialises. mapOf keeps insertion order, so iteration gives
     * CPU_FLOAT16 first and then the seven QNN keys as listed. A key not listed here makes get
     * return null.
     */
    public static final Map<String, ModelSpec> models = MapsKt.mapOf(TuplesKt.to("CPU_FLOAT16", new ModelSpec("TFLITE", "saio011_no_depth_1440x1088_CPU_float16.tflite", 517759452L, "f8706674d0573101af0f1bdbf2b79fff007a5be1af768b06174f19268f700641", "saio011_no_depth_1440x1088_CPU_float16_model_io.json", 17265L, "489dff90abecba7e368eea829ff42a6715ae813bca077eacef65ac49e3f20cbf")), TuplesKt.to("SM8550", new ModelSpec("QNN", "saio011_no_depth_1440x1088_SM8550_W8A16_preserve_io.bin", 409702400L, "00e20521786d401ae1a63ee5a342b0713cc82d8685d7c9543494fb434364bcf8", "saio011_no_depth_1440x1088_SM8550_W8A16_preserve_io_model_io.json", 5391L, "29ff857245529111db604d09a701398dbdd63c809df6432f1b2698c6a1288023")), TuplesKt.to("SM8635", new ModelSpec("QNN", "saio011_no_depth_1440x1088_SM8635_W8A16_native_io.bin", 532824064L, "38ba3faffc20223624004febfb0551e63dc1d569d96bcc75a38bd27828c0438d", "saio011_no_depth_1440x1088_SM8635_W8A16_native_io_model_io.json", 10132L, "9b15ff0907e3ed8a8cb1836dab145e7a80424f65099148be50658fd72841b692")), TuplesKt.to("SM8650", new ModelSpec("QNN", "saio011_no_depth_1440x1088_SM8650_W8A16_preserve_io.bin", 409587712L, "5672a14eecef710d9d92bf41e5a9c4bbedee80715a37d8eb39ab5880b837f41c", "saio011_no_depth_1440x1088_SM8650_W8A16_preserve_io_model_io.json", 5391L, "3538d3dac5a22890f3fd53245aa65991b6f116d4e8448557c4745e6a5898d024")), TuplesKt.to("SM8735", new ModelSpec("QNN", "saio011_no_depth_1440x1088_SM8735_W8A16_native_io.bin", 534003712L, "0c02333e220cec475430a15338b47747b51f97541f71a0eb3eb27ad5e934b744", "saio011_no_depth_1440x1088_SM8735_W8A16_native_io_model_io.json", 10132L, "fdd755d4940cd4fc37136964534ac468409afc626221bcd288739be7694e759e")), TuplesKt.to("SM8750", new ModelSpec("QNN", "saio011_no_depth_1440x1088_SM8750_W8A16_preserve_io.bin", 416731136L, "10327d22ba30fe742753f849b1478d83b3b8ab880371651e264257933d3579b7", "saio011_no_depth_1440x1088_SM8750_W8A16_preserve_io_model_io.json", 5391L, "0aa5a07d4e2770e49cb2bd215638cd6f945495eaaaf77d947ec0094c51f51ab1")), TuplesKt.to("SM8845", new ModelSpec("QNN", "saio011_no_depth_1440x1088_SM8845_W8A16_preserve_io.bin", 416706560L, "0897b8697d382d8cacb7286ae21fe9988fb43a5cee97f08249ca554fd83514a1", "saio011_no_depth_1440x1088_SM8845_W8A16_preserve_io_model_io.json", 5391L, "61956a6e7a1f668b69d7045fe003fb23b1a3415e3e556689c1473f9667692c66")), TuplesKt.to("SM8850", new ModelSpec("QNN", "saio011_no_depth_1440x1088_SM8850_W8A16_preserve_io.bin", 435228672L, "04a65451bf018d50e566f2628016e0c814efbc9253b84bf2e79da1df5d7316f2", "saio011_no_depth_1440x1088_SM8850_W8A16_preserve_io_model_io.json", 5391L, "c66dfb70505f65a36d8b350b6a73b9ff5514df66caec4dcccd93abead5f7a8bf")));
}
