/*
 * Callback that receives the adapter position of a tapped row.
 */
package tw.com.gartavan.app.scss12.schapp.models.national_lib;

interface OrderItemListener {
    void onItemClick(int position);
}
