/*
 * Shows a list of plain text rows on a white background, filled from the string array resource
 * that the framework's resource manager finds under the name "data".
 */
package slidemenu;

import android.app.ListFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.jaltatia.mobile.hybridframework.engine.RDResourceManager;

public class  BaseListFragment extends ListFragment {

	public BaseListFragment() {
	}
    
    /**
     * Runs after the fragment's view exists, so getListView can return the list here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        getListView().setBackgroundColor(Color.WHITE);
        
        // Create an array adapter for the list view, using the "data" array resource
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), RDResourceManager.getInstance().getArrayId("data"), android.R.layout.simple_list_item_1);
        setListAdapter(adapter);
    }
}
