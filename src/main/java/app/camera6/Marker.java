/*
 * Empty marker interface: it declares no methods, so implementing it only adds a type tag.
 */
package app.camera6;

public interface Marker{
    ;
}
