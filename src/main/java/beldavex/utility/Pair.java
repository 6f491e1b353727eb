/*
 * Holds one company's numeric ID and name; Login builds one for each company record of the login
 * reply.
 */
package beldavex.utility;

/*
 * One company of the logged user: its ID and its name
 */
public class Pair {
	
	private int id;
	private String name;
	
	public Pair(int id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public int getID() {
		return id;
	}
	
	public String getName() {
		return name;
	}
}
