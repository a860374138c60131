// Native half of wrapperJNI: a SoundStretch that reads a 16-bit PCM WAV, runs it through
// SoundTouch and writes a 16-bit PCM WAV with the same rate and channels.
#include <jni.h>
#include <soundtouch/SoundTouch.h>

#include <cstdint>
#include <cstdio>
#include <cstring>
#include <vector>

class SoundStretch {
public:
    void process(const char *inputFile, const char *outputFile, float tempoChange, float pitchSemitones, float rateChange);
};

static uint32_t le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }
static uint16_t le16(const unsigned char *p) { return p[0] | p[1] << 8; }

// Walks the RIFF chunks up to "data"; gives its size and the format of "fmt ".
static bool readHeader(FILE *in, int &sampleRate, int &channels, uint32_t &dataSize) {
    unsigned char head[12], chunk[8], fmt[16];
    if (fread(head, 1, 12, in) != 12 || memcmp(head, "RIFF", 4) || memcmp(head + 8, "WAVE", 4)) return false;
    bool fmtSeen = false;
    while (fread(chunk, 1, 8, in) == 8) {
        uint32_t size = le32(chunk + 4);
        if (!memcmp(chunk, "data", 4)) {
            dataSize = size;
            return fmtSeen;
        }
        if (!memcmp(chunk, "fmt ", 4) && size >= 16) {
            if (fread(fmt, 1, 16, in) != 16) return false;
            if (le16(fmt) != 1 || le16(fmt + 14) != 16) return false;
            channels = le16(fmt + 2);
            sampleRate = le32(fmt + 4);
            fmtSeen = true;
            size -= 16;
        }
        fseek(in, size + (size & 1), SEEK_CUR);
    }
    return false;
}

static void put32(unsigned char *p, uint32_t v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }
static void put16(unsigned char *p, uint16_t v) { p[0] = v; p[1] = v >> 8; }

static void writeHeader(FILE *out, int sampleRate, int channels, uint32_t dataSize) {
    unsigned char h[44];
    memcpy(h, "RIFF", 4);
    put32(h + 4, 36 + dataSize);
    memcpy(h + 8, "WAVEfmt ", 8);
    put32(h + 16, 16);
    put16(h + 20, 1);
    put16(h + 22, channels);
    put32(h + 24, sampleRate);
    put32(h + 28, sampleRate * channels * 2);
    put16(h + 32, channels * 2);
    put16(h + 34, 16);
    memcpy(h + 36, "data", 4);
    put32(h + 40, dataSize);
    fseek(out, 0, SEEK_SET);
    fwrite(h, 1, 44, out);
}

void SoundStretch::process(const char *inputFile, const char *outputFile, float tempoChange, float pitchSemitones, float rateChange) {
    FILE *in = fopen(inputFile, "rb");
    if (!in) return;
    int sampleRate = 0, channels = 0;
    uint32_t dataSize = 0;
    FILE *out = readHeader(in, sampleRate, channels, dataSize) && channels > 0 ? fopen(outputFile, "wb") : nullptr;
    if (!out) {
        fprintf(stderr, "SoundStretch: can't convert %s to %s\n", inputFile, outputFile);
        fclose(in);
        return;
    }
    writeHeader(out, sampleRate, channels, 0);

    soundtouch::SoundTouch touch;
    touch.setSampleRate(sampleRate);
    touch.setChannels(channels);
    touch.setTempoChange(tempoChange);
    touch.setPitchSemiTones(pitchSemitones);
    touch.setRateChange(rateChange);

    const unsigned frames = 4096;
    std::vector<int16_t> pcm(frames * channels);
    std::vector<float> samples(frames * channels);
    uint32_t written = 0;
    auto drain = [&]() {
        unsigned n;
        while ((n = touch.receiveSamples(samples.data(), frames)) > 0) {
            for (unsigned i = 0; i < n * channels; i++) {
                float s = samples[i] * 32768.0f;
                pcm[i] = (int16_t) (s > 32767.0f ? 32767.0f : s < -32768.0f ? -32768.0f : s);
            }
            written += fwrite(pcm.data(), 2, n * channels, out) * 2;
        }
    };

    uint32_t left = dataSize / (2 * channels);
    while (left > 0) {
        unsigned n = fread(pcm.data(), 2 * channels, left < frames ? left : frames, in);
        if (n == 0) break;
        for (unsigned i = 0; i < n * channels; i++) samples[i] = pcm[i] / 32768.0f;
        touch.putSamples(samples.data(), n);
        drain();
        left -= n;
    }
    touch.flush();
    drain();

    writeHeader(out, sampleRate, channels, written);
    fclose(out);
    fclose(in);
}

extern "C" {

JNIEXPORT jlong JNICALL Java_com_lorvivia_svoicechange_wrapperJNI_new_1SoundStretch(JNIEnv *, jclass) {
    return (jlong) new SoundStretch();
}

JNIEXPORT void JNICALL Java_com_lorvivia_svoicechange_wrapperJNI_delete_1SoundStretch(JNIEnv *, jclass, jlong self) {
    delete (SoundStretch *) self;
}

JNIEXPORT void JNICALL Java_com_lorvivia_svoicechange_wrapperJNI_SoundStretch_1process(JNIEnv *env, jclass, jlong self, jobject,
        jstring inputFile, jstring outputFile, jfloat tempoChange, jfloat pitchSemitones, jfloat rateChange) {
    const char *input = env->GetStringUTFChars(inputFile, nullptr);
    const char *output = env->GetStringUTFChars(outputFile, nullptr);
    ((SoundStretch *) self)->process(input, output, tempoChange, pitchSemitones, rateChange);
    env->ReleaseStringUTFChars(inputFile, input);
    env->ReleaseStringUTFChars(outputFile, output);
}

}
