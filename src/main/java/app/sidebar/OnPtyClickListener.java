/*
 * Callback for a tapped side-bar row; SideBarFragment passes that row's pty_no value.
 */
package app.sidebar;

public interface OnPtyClickListener {

    void onItemClick(String ptyNo);
}
