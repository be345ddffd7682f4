// A stand-in for the phone's audio output as the Visualizer sees it, which Robolectric doesn't
// have: it plays a 16-bit PCM WAV file (mono or stereo) at the play position that follows the
// main looper's clock, and serves the Visualizer's waveform (unsigned 8 bits, 128 the centre), its
// FFT in the Visualizer's byte layout and the sampling rate. Silence before and after the file.
package host.audio;

import android.os.SystemClock;

import org.robolectric.shadows.ShadowVisualizer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class WavAudioOutput implements ShadowVisualizer.VisualizerSource {
    private final short[] samples;   // mono, mixed down
    private final int sampleRate;
    private long startMillis = -1;

    public WavAudioOutput(short[] samples, int sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }

    /** Reads a 16-bit PCM WAV file; anything else throws IOException with a one-line message. */
    public static WavAudioOutput read(File file) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.remaining() < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
            throw new IOException(file + " is not a WAV file");
        }
        int channels = 0, rate = 0, position = 12;
        while (position + 8 <= wav.limit()) {
            int id = wav.getInt(position), size = wav.getInt(position + 4);
            if (id == 0x20746d66) {   // "fmt "
                if (wav.getShort(position + 8) != 1 || wav.getShort(position + 22) != 16) {
                    throw new IOException(file + " is not 16-bit PCM");
                }
                channels = wav.getShort(position + 10);
                rate = wav.getInt(position + 12);
            } else if (id == 0x61746164 && channels > 0) {   // "data"
                int frames = Math.min(size, wav.limit() - position - 8) / (2 * channels);
                short[] mono = new short[frames];
                for (int i = 0; i < frames; i++) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++) {
                        sum += wav.getShort(position + 8 + 2 * (i * channels + c));
                    }
                    mono[i] = (short) (sum / channels);
                }
                return new WavAudioOutput(mono, rate);
            }
            position += 8 + size + (size & 1);
        }
        throw new IOException(file + " has no 16-bit PCM data");
    }

    public long durationMillis() {
        return samples.length * 1000L / sampleRate;
    }

    private byte[] currentWave(int size) {
        long now = SystemClock.uptimeMillis();
        // Playback starts at the first capture, unlike a real output, which plays on whether or
        // not anything reads it.
        if (startMillis < 0) {
            startMillis = now;
        }
        long first = (now - startMillis) * sampleRate / 1000;
        byte[] wave = new byte[size];
        for (int i = 0; i < size; i++) {
            long index = first + i;
            int sample = index < samples.length ? samples[(int) index] : 0;
            wave[i] = (byte) ((sample >> 8) + 128);
        }
        return wave;
    }

    @Override
    public int getSamplingRate() {
        return sampleRate * 1000;   // milliHertz, as the Visualizer answers
    }

    @Override
    public int getWaveForm(byte[] waveform) {
        System.arraycopy(currentWave(waveform.length), 0, waveform, 0, waveform.length);
        return 0;
    }

    @Override
    public int getFft(byte[] fft) {
        int n = fft.length;
        byte[] wave = currentWave(n);
        double[] re = new double[n], im = new double[n];
        for (int i = 0; i < n; i++) {
            re[Integer.reverse(i) >>> (32 - Integer.numberOfTrailingZeros(n))] = (wave[i] & 0xff) - 128;
        }
        for (int length = 2; length <= n; length *= 2) {
            for (int start = 0; start < n; start += length) {
                for (int k = 0; k < length / 2; k++) {
                    double angle = -2 * Math.PI * k / length;
                    int a = start + k, b = a + length / 2;
                    double bre = re[b] * Math.cos(angle) - im[b] * Math.sin(angle);
                    double bim = re[b] * Math.sin(angle) + im[b] * Math.cos(angle);
                    re[b] = re[a] - bre;
                    im[b] = im[a] - bim;
                    re[a] += bre;
                    im[a] += bim;
                }
            }
        }
        // scaled so that a full-scale sine reads near 128 in its bin
        fft[0] = clamp(re[0] / n);
        fft[1] = clamp(re[n / 2] / n);
        for (int k = 1; k < n / 2; k++) {
            fft[2 * k] = clamp(2 * re[k] / n);
            fft[2 * k + 1] = clamp(2 * im[k] / n);
        }
        return 0;
    }

    private static byte clamp(double value) {
        return (byte) Math.max(-128, Math.min(127, Math.round(value)));
    }
}
