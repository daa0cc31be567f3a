/*
 * Exception that carries a numeric error code alongside its message.
 */
package unnamed

class CatCoJpegRotateException(val errorCode: Int, message: String) : Exception(message)
