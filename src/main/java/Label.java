/**
 * Marker type that adds no members to AbstractObserver.
 */
public interface Label extends AbstractObserver {
}
