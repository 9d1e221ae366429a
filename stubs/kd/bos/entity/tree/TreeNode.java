/** Stand-in for the kd.bos platform's TreeNode: a node of an organisation tree (parent id, id, text). */
package kd.bos.entity.tree;

public class TreeNode {

    private String parentid;

    private String id;

    private String text;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
