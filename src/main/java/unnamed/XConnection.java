package unnamed;

/**
 * The connection ActivationTask builds on each try. Only an "sms" URL would use it in place of
 * an HTTP connection, and the order URL is always HTTP.
 */
class XConnection {
}
