package callback;

/** A service that receives push messages. */
public interface MessageService {
}
