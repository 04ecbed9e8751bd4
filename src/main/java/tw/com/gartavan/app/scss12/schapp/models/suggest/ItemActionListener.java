/*
 * Lets list adapters report a tapped row's position and an action label to their host.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

interface ItemActionListener {
    void onItemAction(int position, String actionType);
}
