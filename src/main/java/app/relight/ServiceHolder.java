/*
 * Abstract base that stores one CloseAction, given at construction, for subclasses.
 */
package app.relight;

public abstract class ServiceHolder {
    public final CloseAction service;

    public ServiceHolder(CloseAction service) {
        this.service = service;
    }
}
