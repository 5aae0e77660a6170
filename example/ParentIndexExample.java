// The README's example: ComponentAdapter as the collection parent index, filled from the paths given.
import app.fonts.provider.ComponentAdapter;
import java.util.Arrays;
import model.PathSegments;

public class ParentIndexExample {
    public static void main(String[] args) {
        ComponentAdapter index = new ComponentAdapter(7);
        for (String path : args) {
            index.addToCollectionParentIndex(new PathSegments(Arrays.asList(path.split("/"))));
        }
        // Needs at least one argument; the id is the first path's last segment, so
        // "rooms/r1/messages" gives "messages".
        String collectionId = args[0].substring(args[0].lastIndexOf('/') + 1);
        System.out.println("Parents of " + collectionId + ": " + index.getCollectionParents(collectionId));
    }
}
