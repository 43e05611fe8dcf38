/**
 * Checked exception type with no added state.
 */
class AppException extends Exception {
}
