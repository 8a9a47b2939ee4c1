/** edge of the incremental 3-D hull; the type of CC_Vertex.duplicate */
public class CC_Edge {
}
