/*
 * Loads a Piper-style ONNX text-to-speech model from a file and turns token id arrays into mono
 * 16-bit PCM. The constructor opens an ONNX Runtime session and sets a validity flag. infer builds
 * three input tensors, matches them to the session's input names, runs the model, and flattens the
 * first output to floats. floatToPcm16 then removes DC offset, scales the gain, clamps the samples
 * and applies a short fade through applyPcmFadeInOut. infer reports failures as an empty array
 * instead of throwing, and after close every infer call returns empty.
 */
package ir.callarex.app.tts

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import android.util.Log
import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

/**
 * sampleRate is used only to turn the fade length from milliseconds into samples.
 */
class PiperOnnxModel(
    private val modelFile: File,
    private val sampleRate: Int
) {

    companion object {
        private const val TAG = "PiperOnnx"
    }

    private var env: OrtEnvironment? = null
    private var session: OrtSession? = null
    /**
     * Set to true only after the session has been created, so a failed load leaves infer
     * permanently returning empty arrays.
     */
    private var valid: Boolean = false

    init {
        try {
            env = OrtEnvironment.getEnvironment()
            // A missing or zero-length file throws IllegalArgumentException here, which the catch
            // below turns into an invalid model instead of a crash.
            require(modelFile.isFile && modelFile.length() > 0) { "Downloaded ONNX model not found" }
            session = env!!.createSession(modelFile.absolutePath)
            valid = true
            Log.d(TAG, "🟢 Model loaded. inputs=${session!!.inputNames.toList()}  outputs=${session!!.outputNames.toList()}")
            logModelIO(session!!)
        } catch (t: Throwable) {
            Log.e(TAG, "❌ ONNX init failed: ${t.message}", t)
            valid = false
            // env is nulled as well, so the env guard in infer also short-circuits.
            session?.close(); session = null; env = null
        }
    }

    /**
     * Run inference with Piper tensors:
     * - input: Long[1, T]
     * - input_lengths: Long[1]
     * - scales: Float[3] = [noise_scale, length_scale, noise_w]
     * Returns PCM16 ShortArray (mono). Returns an empty array on invalid tokens or failure.
     */
    fun infer(tokenIds: IntArray): ShortArray {
        val s = session ?: return ShortArray(0)
        val e = env ?: return ShortArray(0)
        if (!valid) return ShortArray(0)

        return try {
            if (tokenIds.isEmpty()) {
                Log.w(TAG, "⚠️ Empty token ID array — skipping inference.")
                return ShortArray(0)
            }

            val seqLen = tokenIds.size
            // Token ids are widened to Long because the input tensor is built from a LongBuffer
            // with shape [1, T].
            val idArray = LongArray(seqLen) { tokenIds[it].toLong() }

            val inputIdsTensor = OnnxTensor.createTensor(
                e, LongBuffer.wrap(idArray), longArrayOf(1, seqLen.toLong())
            )
            val inputLengthsTensor = OnnxTensor.createTensor(
                e, LongBuffer.wrap(longArrayOf(seqLen.toLong())), longArrayOf(1)
            )
            // The scales are fixed, so every call uses the same speed and variation.
            val scales = floatArrayOf(
                0.667f,  // noise_scale
                1.0f,    // length_scale: 1.0 = normal speaking speed
                0.8f     // noise_w
            )
            val scalesTensor = OnnxTensor.createTensor(
                e, FloatBuffer.wrap(scales), longArrayOf(3)
            )

            val inputByName = HashMap<String, OnnxTensor>(3)
            for (name in s.inputNames) {
                val n = name.lowercase()
                when {
                    // Branch order matters: "input_lengths" fails this test because it contains
                    // "length", and so falls through to the lengths branch. A name that matches no
                    // branch gets no tensor.
                    n == "input" || (n.contains("input") && !n.contains("length")) ->
                        inputByName[name] = inputIdsTensor

                    n == "input_lengths" || n.contains("length") ->
                        inputByName[name] = inputLengthsTensor

                    n == "scales" || n.contains("scale") ->
                        inputByName[name] = scalesTensor
                }
            }
            // Any tensor that no session input name claimed is added under the default Piper name,
            // so run always receives all three tensors.
            if (!inputByName.values.contains(inputIdsTensor)) inputByName["input"] = inputIdsTensor
            if (!inputByName.values.contains(inputLengthsTensor)) inputByName["input_lengths"] = inputLengthsTensor
            if (!inputByName.values.contains(scalesTensor)) inputByName["scales"] = scalesTensor

            try {
                // use closes the result set, and the returns inside the lambda exit infer directly
                // because use is inline. The finally block below frees the input tensors after
                // run, whether it succeeds or fails.
                return s.run(inputByName).use { results ->
                    if (results.size() == 0) {
                        Log.w(TAG, "⚠️ Model returned empty outputs — silence fallback.")
                        return ShortArray(0)
                    }

                    // Extract flat float samples from common Piper layouts
                    val v = results[0].value
                    // Three output layouts are accepted: a direct OnnxTensor, a 4-D nested array
                    // flattened in order, or a 2-D array of which only the first row is kept.
                    // Anything else becomes null.
                    val floats: FloatArray? = when (v) {
                        is OnnxTensor -> {
                            val info = v.info as TensorInfo
                            Log.d(TAG, "📤 Tensor output shape=${info.shape.contentToString()} type=${info.type}")
                            val buf = v.floatBuffer
                            // Copies only the floats from the buffer's current position to its
                            // limit.
                            FloatArray(buf.remaining()).also { buf.get(it) }
                        }
                        is Array<*> -> when (v.firstOrNull()) {
                            // 4-D output, flattened
                            is Array<*> -> {
                                // Unchecked cast; it assumes every level of nesting below the
                                // first is also an array ending in FloatArray.
                                val arr = v as Array<Array<Array<FloatArray>>>
                                arr.flatMap { it.flatMap { inner -> inner.flatMap { row -> row.asList() } } }.toFloatArray()
                            }
                            // [[T]]
                            is FloatArray -> {
                                (v as Array<FloatArray>).firstOrNull()
                            }
                            else -> null
                        }
                        else -> null
                    }

                    // A null or empty result ends as silence rather than an exception.
                    if (floats == null || floats.isEmpty()) {
                        Log.w(TAG, "⚠️ Unknown/empty output format — returning short silence.")
                        return ShortArray(0)
                    }
                    floatToPcm16(floats)
                }
            } finally {
                inputIdsTensor.close()
                inputLengthsTensor.close()
                scalesTensor.close()
            }
        } catch (t: Throwable) {
            Log.e(TAG, "💥 Inference failed: ${t.message}", t)
            ShortArray(0)
        }
    }

    private fun logModelIO(session: OrtSession) {
        Log.d(TAG, "🧩 ===== Piper Model IO =====")
        session.inputInfo.forEach { (name, node) ->
            val info = node.info as TensorInfo
            Log.d(TAG, "📥 Input: $name  shape=${info.shape.contentToString()}  type=${info.type}")
        }
        session.outputInfo.forEach { (name, node) ->
            val info = node.info as TensorInfo
            Log.d(TAG, "📤 Output: $name  shape=${info.shape.contentToString()}  type=${info.type}")
        }
        Log.d(TAG, "============================")
    }

    /** Float [-1,1] → PCM16 (safe normalization, DC offset removal, gentle fade). */
    private fun floatToPcm16(floats: FloatArray): ShortArray {
        if (floats.isEmpty()) return ShortArray(0)

        var finiteCount = 0

        // First pass: NaN and infinite samples are overwritten with 0, and only finite samples
        // feed the mean.
        var dcSum = 0.0
        for (i in floats.indices) {
            val v = floats[i]
            if (!v.isNaN() && !v.isInfinite()) {
                dcSum += v
                finiteCount += 1
            } else {
                floats[i] = 0f
            }
        }
        // With no finite samples the offset is 0. The zeroed samples are still shifted by the
        // offset in the next pass.
        val dcOffset = if (finiteCount > 0) (dcSum / finiteCount).toFloat() else 0f

        var floatPeak = 0f
        var energy = 0.0
        for (i in floats.indices) {
            val centered = floats[i] - dcOffset
            floats[i] = centered
            val a = abs(centered)
            if (a > floatPeak) floatPeak = a
            energy += centered.toDouble() * centered.toDouble()
        }

        // A peak below 1e-6 after centering is treated as no audio and yields an empty array.
        if (floatPeak < 1.0e-6f) {
            Log.e(TAG, "🚫 Output is near silence. maxAmp=$floatPeak")
            return ShortArray(0)
        }

        val rms = sqrt(energy / floats.size).toFloat()

        // Gain is limited by both the target peak and the target RMS level
        val targetPeak = 0.72f
        val targetRms = 0.11f
        // Gain is the smaller of the peak limit and the RMS target capped at 3. For example, peak
        // 0.9 and rms 0.05 give min(0.8, min(2.2, 3)) = 0.8.
        val safeGain = minOf(
            targetPeak / floatPeak,
            min(if (rms > 1e-6f) targetRms / rms else 1.0f, 3.0f)
        )
        val gain = safeGain.coerceIn(0.05f, 3.00f)

        val out = ShortArray(floats.size)
        var peakAbs = 0
        var clipCount = 0
        var energyPcm = 0.0

        for (i in floats.indices) {
            var v = floats[i] * gain
            // Clamping to ±0.92 limits PCM to ±30145 (0.92 × 32767, truncated).
            v = v.coerceIn(-0.92f, 0.92f)
            val s = (v * Short.MAX_VALUE).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            out[i] = s
            val a = abs(s.toInt())
            if (a > peakAbs) peakAbs = a
            // The threshold is 32767 − 2767 = 30000, so this counts samples at or near the ±0.92
            // ceiling. It is used only for the log line.
            if (a >= (Short.MAX_VALUE - 2767)) clipCount++
            energyPcm += s.toDouble() * s.toDouble()
        }

        // The fade runs after the PCM statistics are gathered, so the logged peak and RMS do not
        // reflect it.
        applyPcmFadeInOut(out, fadeMs = 8)

        val rmsPcm = sqrt(energyPcm / out.size).toInt()
        val head = out.take(12).joinToString(",")
        Log.d(
            TAG,
            "🎧 PCM converted. samples=${out.size}, floatMax=$floatPeak, floatRms=$rms, dcOffset=$dcOffset, gain=$gain, pcmPeak=$peakAbs, pcmRms=$rmsPcm, nearClip=$clipCount, first12=[$head]"
        )
        return out
    }

    private fun applyPcmFadeInOut(pcm: ShortArray, fadeMs: Int) {
        if (pcm.isEmpty()) return
        // At 22050 Hz and 8 ms this gives 176 samples. The cap at half the length keeps the two
        // ramps from overlapping; for a one-sample buffer the cap is 0 and the loop does nothing.
        val fadeSamples = (sampleRate * fadeMs / 1000).coerceAtLeast(1).coerceAtMost(pcm.size / 2)
        for (i in 0 until fadeSamples) {
            // The gain runs from 0 up to (n−1)/n, so the first and last samples become exactly
            // zero.
            val g = i.toFloat() / fadeSamples.toFloat()
            pcm[i] = (pcm[i] * g).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            val j = pcm.lastIndex - i
            pcm[j] = (pcm[j] * g).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }


    /**
     * env is left set, but with session null, infer returns an empty array from its first guard.
     */
    fun close() {
        try { session?.close() } catch (_: Throwable) {}
        session = null
        valid = false
    }
}
