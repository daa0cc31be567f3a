/*
 * Lossless JPEG rotation for unnamed.CatCoJpegRotatorAndroid: DCT-domain transforms through
 * libjpeg-turbo's TurboJPEG API. Each entry returns a JSON reply and never throws.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <turbojpeg.h>

static long long now_ms(void) {
  struct timespec t;
  clock_gettime(CLOCK_MONOTONIC, &t);
  return (long long)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static unsigned read16(const unsigned char *p, int little) {
  return little ? (unsigned)(p[0] | p[1] << 8) : (unsigned)(p[0] << 8 | p[1]);
}

static unsigned long read32(const unsigned char *p, int little) {
  return little ? (unsigned long)p[0] | (unsigned long)p[1] << 8 | (unsigned long)p[2] << 16 | (unsigned long)p[3] << 24
                : (unsigned long)p[0] << 24 | (unsigned long)p[1] << 16 | (unsigned long)p[2] << 8 | (unsigned long)p[3];
}

/* The offset of IFD0's Orientation value (tag 0x0112) in the JPEG's EXIF APP1, or -1; *little tells its byte order. */
static long orientation_offset(const unsigned char *jpeg, unsigned long size, int *little) {
  unsigned long at = 2;
  if (size < 4 || jpeg[0] != 0xFF || jpeg[1] != 0xD8) return -1;
  while (at + 4 <= size && jpeg[at] == 0xFF && jpeg[at + 1] != 0xDA) {
    unsigned long length = read16(jpeg + at + 2, 0);
    const unsigned char *tiff = jpeg + at + 10;
    if (jpeg[at + 1] == 0xE1 && length >= 16 && at + 2 + length <= size && memcmp(jpeg + at + 4, "Exif\0\0", 6) == 0 &&
        (memcmp(tiff, "II", 2) == 0 || memcmp(tiff, "MM", 2) == 0)) {
      unsigned long tiff_size = length - 8, ifd, count, entry;
      *little = tiff[0] == 'I';
      ifd = read32(tiff + 4, *little);
      if (ifd + 2 > tiff_size) return -1;
      count = read16(tiff + ifd, *little);
      for (entry = ifd + 2; entry + 12 <= tiff_size && count > 0; entry += 12, count--) {
        if (read16(tiff + entry, *little) == 0x0112) return (long)(tiff + entry + 8 - jpeg);
      }
      return -1;
    }
    at += 2 + length;
  }
  return -1;
}

static int orientation_of(const unsigned char *jpeg, unsigned long size) {
  int little;
  long offset = orientation_offset(jpeg, size, &little);
  unsigned value = offset < 0 ? 1 : read16(jpeg + offset, little);
  return value >= 1 && value <= 8 ? (int)value : 1;
}

/* Writes the JSON string of text into out (at most capacity bytes). */
static void json_string(char *out, size_t capacity, const char *text) {
  size_t n = 0;
  out[n++] = '"';
  for (; *text && n + 8 < capacity; text++) {
    unsigned char c = (unsigned char)*text;
    if (c == '"' || c == '\\') { out[n++] = '\\'; out[n++] = (char)c; }
    else if (c < 0x20) n += (size_t)snprintf(out + n, capacity - n, "\\u%04x", c);
    else out[n++] = (char)c;
  }
  out[n++] = '"';
  out[n] = 0;
}

static jstring failure(JNIEnv *env, int code, const char *message) {
  char text[1200], reply[1300];
  json_string(text, sizeof text, message);
  snprintf(reply, sizeof reply, "{\"errCode\":%d,\"errMsg\":%s}", code, text);
  return (*env)->NewStringUTF(env, reply);
}

static const char *OPERATIONS[] = {"none", "flipHorizontal", "flipVertical", "transpose", "transverse", "rotate90", "rotate180", "rotate270"};

/* Whether the transform moves no partial edge block, by libjpeg's rules for each operation. */
static int is_perfect(int op, int width, int height, int subsampling) {
  int w = width % tjMCUWidth[subsampling] == 0, h = height % tjMCUHeight[subsampling] == 0;
  switch (op) {
    case TJXOP_HFLIP: case TJXOP_ROT270: return w;
    case TJXOP_VFLIP: case TJXOP_ROT90: return h;
    case TJXOP_ROT180: case TJXOP_TRANSVERSE: return w && h;
    default: return 1;
  }
}

/* op < 0 takes the transform from the source's EXIF orientation and sets that tag to 1 in the output. */
static jstring transform(JNIEnv *env, jstring jsource, jstring jdestination, int op, jstring jmode) {
  static const int BY_ORIENTATION[] = {TJXOP_NONE, TJXOP_NONE, TJXOP_HFLIP, TJXOP_ROT180, TJXOP_VFLIP,
                                       TJXOP_TRANSPOSE, TJXOP_ROT90, TJXOP_TRANSVERSE, TJXOP_ROT270};
  const char *source = (*env)->GetStringUTFChars(env, jsource, NULL);
  const char *destination = (*env)->GetStringUTFChars(env, jdestination, NULL);
  const char *mode = (*env)->GetStringUTFChars(env, jmode, NULL);
  long long started = now_ms(), read_done, transform_done;
  unsigned char *input = NULL, *output = NULL;
  unsigned long input_size = 0, output_size = 0;
  int normalize = op < 0, width, height, subsampling, colorspace, out_width, out_height, perfect, little, orientation;
  long offset;
  tjhandle handle = NULL;
  tjtransform xform;
  jstring reply = NULL;
  char escaped[8200], text[9000];
  FILE *file = fopen(source, "rb");

  if (file) {
    fseek(file, 0, SEEK_END);
    long length = ftell(file);
    fseek(file, 0, SEEK_SET);
    if (length > 0 && (input = malloc((size_t)length)) && fread(input, 1, (size_t)length, file) == (size_t)length)
      input_size = (unsigned long)length;
    fclose(file);
  }
  read_done = now_ms();
  handle = tjInitTransform();
  if (!input_size || !handle || tjDecompressHeader3(handle, input, input_size, &width, &height, &subsampling, &colorspace) != 0) {
    reply = failure(env, 13002, "源文件不可读或不是 JPEG");
    goto done;
  }
  if (normalize) op = BY_ORIENTATION[orientation_of(input, input_size)];
  perfect = is_perfect(op, width, height, subsampling);
  memset(&xform, 0, sizeof xform);
  xform.op = op;
  if (strcmp(mode, "perfect") == 0) xform.options = TJXOPT_PERFECT;
  else if (strcmp(mode, "trim") == 0) xform.options = TJXOPT_TRIM;
  if (tjTransform(handle, input, input_size, 1, &output, &output_size, &xform, 0) != 0) {
    reply = failure(env, strcmp(mode, "perfect") == 0 && !perfect ? 13003 : 13002, tjGetErrorStr2(handle));
    goto done;
  }
  transform_done = now_ms();
  if (normalize && (offset = orientation_offset(output, output_size, &little)) >= 0) {
    output[offset] = little ? 1 : 0;
    output[offset + 1] = little ? 0 : 1;
  }
  tjDecompressHeader3(handle, output, output_size, &out_width, &out_height, &subsampling, &colorspace);
  orientation = orientation_of(output, output_size);
  file = fopen(destination, "wb");
  if (!file || fwrite(output, 1, output_size, file) != output_size || fclose(file) != 0) {
    reply = failure(env, 13004, "无法写入目标文件");
    goto done;
  }
  json_string(escaped, sizeof escaped, source);
  snprintf(text, sizeof text,
           "{\"errCode\":0,\"sourcePath\":%s,\"operation\":\"%s\",\"orientation\":%d,\"width\":%d,\"height\":%d,"
           "\"sourceWidth\":%d,\"sourceHeight\":%d,\"sourceSize\":%lu,\"resultSize\":%lu,\"durationMs\":%lld,"
           "\"readMs\":%lld,\"transformMs\":%lld,\"writeMs\":%lld,\"perfect\":%s,\"trimmed\":%s}",
           escaped, OPERATIONS[op], orientation, out_width, out_height, width, height, input_size, output_size,
           now_ms() - started, read_done - started, transform_done - read_done, now_ms() - transform_done,
           perfect ? "true" : "false", !perfect && strcmp(mode, "trim") == 0 ? "true" : "false");
  reply = (*env)->NewStringUTF(env, text);
done:
  if (handle) tjDestroy(handle);
  free(input);
  tjFree(output);
  (*env)->ReleaseStringUTFChars(env, jsource, source);
  (*env)->ReleaseStringUTFChars(env, jdestination, destination);
  (*env)->ReleaseStringUTFChars(env, jmode, mode);
  return reply;
}

JNIEXPORT jstring JNICALL Java_unnamed_CatCoJpegRotatorAndroid_nativeNormalizeJson(
    JNIEnv *env, jclass type, jstring source, jstring destination, jstring mode) {
  return transform(env, source, destination, -1, mode);
}

JNIEXPORT jstring JNICALL Java_unnamed_CatCoJpegRotatorAndroid_nativeRotateJson(
    JNIEnv *env, jclass type, jstring source, jstring destination, jint degrees, jstring mode) {
  return transform(env, source, destination, degrees == 90 ? TJXOP_ROT90 : degrees == 180 ? TJXOP_ROT180 : TJXOP_ROT270, mode);
}
