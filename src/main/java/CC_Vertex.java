/**
 * Vertex of a hull computation. Flags start false and duplicate starts null. toString prints only
 * whether an edge is set.
 */
public class CC_Vertex {
  public int    vnum;
  public CC_Edge duplicate; /* pointer to incident cone edge (or NULL) */
  public         boolean   onhull;    /* T if it belongs to the convex hull */
  public         boolean   mark;      /* T if it has already been processed */
  
  public CC_Vertex(int vnum)
  {
	  this.vnum = vnum;
  	  duplicate = null;
  	  onhull = false;
  	  mark = false;
  }
  
  public String toString()
  {
	  String s;
	  s = "<" + vnum;
	  if (null != duplicate)
	  {
		  s += " DUPLICATE";
	  }
	  else
	  {
		  s += " null";
	  }
	  s += " " + onhull;
	  s += " " + mark;
	  s += ">";
	  return s;
  }
}
