/*
 * The native library "speex" that com.jalriza.sdk.speex.Speex loads: its native methods, handed
 * on to Debian's libspeex (narrowband, 8 kHz mono 16-bit). Built by the Maven build into
 * target/native/libspeex.so; it links the system libspeex.so.1.
 *
 * Files:
 *  - PCM ("lin") given to encode: raw 16-bit little-endian samples, no header;
 *  - .spx: the encoded frames one after another, each a length byte followed by its bytes;
 *  - decode output: a WAV file (44-byte header) of 8 kHz mono 16-bit samples.
 */
#include <jni.h>
#include <speex/speex.h>
#include <stdio.h>
#include <stdint.h>
#include <string.h>

#define SAMPLE_RATE 8000
#define MAX_FRAME_BYTES 255

static void *enc_state;
static void *dec_state;
static SpeexBits enc_bits;
static SpeexBits dec_bits;
static int frame_size;

/* Creates the encoder (quality = compression, 0..10) and the decoder; returns 0. */
JNIEXPORT jint JNICALL Java_com_jalriza_sdk_speex_Speex_open(JNIEnv *env, jobject obj, jint compression)
{
	int quality = compression;
	int enh = 1;

	if (enc_state != NULL)
		return 0;
	speex_bits_init(&enc_bits);
	enc_state = speex_encoder_init(&speex_nb_mode);
	speex_encoder_ctl(enc_state, SPEEX_SET_QUALITY, &quality);
	speex_encoder_ctl(enc_state, SPEEX_GET_FRAME_SIZE, &frame_size);
	speex_bits_init(&dec_bits);
	dec_state = speex_decoder_init(&speex_nb_mode);
	speex_decoder_ctl(dec_state, SPEEX_SET_ENH, &enh);
	return 0;
}

/* Samples per frame (160 at 8 kHz), 0 before open. */
JNIEXPORT jint JNICALL Java_com_jalriza_sdk_speex_Speex_getFrameSize(JNIEnv *env, jobject obj)
{
	return frame_size;
}

static void put_le(unsigned char *p, uint32_t v, int bytes)
{
	int i;
	for (i = 0; i < bytes; i++)
		p[i] = (unsigned char) (v >> (8 * i));
}

static void wav_header(unsigned char *h, uint32_t data_bytes)
{
	memcpy(h, "RIFF", 4);
	put_le(h + 4, 36 + data_bytes, 4);
	memcpy(h + 8, "WAVEfmt ", 8);
	put_le(h + 16, 16, 4);
	put_le(h + 20, 1, 2);                  /* PCM */
	put_le(h + 22, 1, 2);                  /* mono */
	put_le(h + 24, SAMPLE_RATE, 4);
	put_le(h + 28, SAMPLE_RATE * 2, 4);    /* bytes per second */
	put_le(h + 32, 2, 2);                  /* bytes per sample frame */
	put_le(h + 34, 16, 2);                 /* bits per sample */
	memcpy(h + 36, "data", 4);
	put_le(h + 40, data_bytes, 4);
}

/*
 * Decodes the .spx file into a WAV file. Returns the number of frames decoded; 0 when the codec
 * is not open, a file cannot be opened or the input holds no whole frame.
 */
JNIEXPORT jint JNICALL Java_com_jalriza_sdk_speex_Speex_decode(JNIEnv *env, jobject obj, jstring fileName, jstring lin)
{
	const char *in_path, *out_path;
	FILE *in, *out = NULL;
	unsigned char header[44];
	char packet[MAX_FRAME_BYTES];
	spx_int16_t pcm[640];
	unsigned char le[1280];
	int len, i, frames = 0;
	uint32_t data_bytes = 0;

	if (dec_state == NULL || fileName == NULL || lin == NULL)
		return 0;
	in_path = (*env)->GetStringUTFChars(env, fileName, NULL);
	out_path = (*env)->GetStringUTFChars(env, lin, NULL);
	in = fopen(in_path, "rb");
	if (in != NULL)
		out = fopen(out_path, "wb");
	if (out != NULL) {
		speex_decoder_ctl(dec_state, SPEEX_RESET_STATE, NULL);
		memset(header, 0, sizeof header);
		fwrite(header, 1, sizeof header, out);
		while ((len = fgetc(in)) != EOF && len > 0 && fread(packet, 1, len, in) == (size_t) len) {
			speex_bits_read_from(&dec_bits, packet, len);
			if (speex_decode_int(dec_state, &dec_bits, pcm) != 0)
				break;
			for (i = 0; i < frame_size; i++)
				put_le(le + 2 * i, (uint16_t) pcm[i], 2);
			fwrite(le, 2, frame_size, out);
			data_bytes += 2 * frame_size;
			frames++;
		}
		wav_header(header, data_bytes);
		fseek(out, 0, SEEK_SET);
		fwrite(header, 1, sizeof header, out);
		fclose(out);
	}
	if (in != NULL)
		fclose(in);
	(*env)->ReleaseStringUTFChars(env, fileName, in_path);
	(*env)->ReleaseStringUTFChars(env, lin, out_path);
	return frames;
}

/*
 * Encodes the PCM file lin into the .spx file fileName. offset is the 1-based number of the
 * first frame to encode (1: from the start), mode the bits per input sample (only 16 is read).
 * A last partial frame is padded with silence. Returns the number of frames written; 0 when
 * nothing was encoded.
 */
JNIEXPORT jint JNICALL Java_com_jalriza_sdk_speex_Speex_encode(JNIEnv *env, jobject obj, jstring lin, jstring fileName, jint offset, jint mode)
{
	const char *in_path, *out_path;
	FILE *in, *out = NULL;
	unsigned char le[1280];
	spx_int16_t pcm[640];
	char packet[MAX_FRAME_BYTES];
	size_t got;
	int i, n, frames = 0;

	if (enc_state == NULL || mode != 16 || lin == NULL || fileName == NULL)
		return 0;
	in_path = (*env)->GetStringUTFChars(env, lin, NULL);
	out_path = (*env)->GetStringUTFChars(env, fileName, NULL);
	in = fopen(in_path, "rb");
	if (in != NULL && offset > 1)
		fseek(in, (long) (offset - 1) * frame_size * 2, SEEK_SET);
	if (in != NULL)
		out = fopen(out_path, "wb");
	if (out != NULL) {
		speex_encoder_ctl(enc_state, SPEEX_RESET_STATE, NULL);
		while ((got = fread(le, 2, frame_size, in)) > 0) {
			for (i = 0; i < frame_size; i++)
				pcm[i] = i < (int) got ? (spx_int16_t) (le[2 * i] | (le[2 * i + 1] << 8)) : 0;
			speex_bits_reset(&enc_bits);
			speex_encode_int(enc_state, pcm, &enc_bits);
			n = speex_bits_write(&enc_bits, packet, MAX_FRAME_BYTES);
			fputc(n, out);
			fwrite(packet, 1, n, out);
			frames++;
		}
		fclose(out);
	}
	if (in != NULL)
		fclose(in);
	(*env)->ReleaseStringUTFChars(env, lin, in_path);
	(*env)->ReleaseStringUTFChars(env, fileName, out_path);
	return frames;
}

/* Frees the encoder and the decoder; open may be called again. */
JNIEXPORT void JNICALL Java_com_jalriza_sdk_speex_Speex_close(JNIEnv *env, jobject obj)
{
	if (enc_state != NULL) {
		speex_encoder_destroy(enc_state);
		speex_bits_destroy(&enc_bits);
		enc_state = NULL;
	}
	if (dec_state != NULL) {
		speex_decoder_destroy(dec_state);
		speex_bits_destroy(&dec_bits);
		dec_state = NULL;
	}
	frame_size = 0;
}
