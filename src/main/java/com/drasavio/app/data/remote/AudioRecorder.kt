/*
 * Records microphone audio to an AAC file in the app cache and returns it as bytes with a
 * whole-second duration. start sets up the recorder, the file and the start time. stop or cancel
 * should follow: both release the recorder and delete the file, and stop reads the file first.
 */
package com.drasavio.app.data.remote

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

class AudioRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startTime = 0L

    data class Result(val bytes: ByteArray, val durationSeconds: Int)

    fun start() {
        val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        outputFile = file

        /**
         * Android S and later pass the context to the constructor. Older versions use the
         * deprecated no-argument one.
         */
        recorder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }).also { recorder = it }.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(64000)
            setAudioSamplingRate(44100)
            setOutputFile(file.absolutePath)
            prepare()
            start()
        }
        startTime = System.currentTimeMillis()
    }

    fun stop(): Result {
        // Truncates to whole seconds, so 2,999 ms gives 2.
        val duration = ((System.currentTimeMillis() - startTime) / 1000).toInt()
        // Exceptions from stop are swallowed so that release and cleanup still run.
        try {
            recorder?.stop()
        } catch (_: Exception) {}
        recorder?.release()
        recorder = null
        // Without a prior start, stop returns empty bytes and zero duration.
        val file = outputFile ?: return Result(ByteArray(0), 0)
        val bytes = file.readBytes()
        file.delete()
        outputFile = null
        return Result(bytes, duration)
    }

    fun cancel() {
        try { recorder?.stop() } catch (_: Exception) {}
        recorder?.release()
        recorder = null
        outputFile?.delete()
        outputFile = null
    }
}
