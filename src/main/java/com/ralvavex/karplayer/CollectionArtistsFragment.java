package com.ralvavex.karplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The list fragment showing the artists of the song collection
 */

public class CollectionArtistsFragment extends ListFragment {
    private AlphabeticListAdapter m_adapter;
    private int m_cursorPosition = 0;

    // If true, a dual pane mode is used; otherwise - single pane mode
    private boolean m_dualPaneMode;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Check if this activity is in the dual-pane mode or not
        View secondframe = getActivity().findViewById(R.id.fragment_songcol);
        m_dualPaneMode = secondframe != null && secondframe.getVisibility() == View.VISIBLE;

        // Fill the list
        showArtists();

        // Scroll list to the cached position
        if (savedInstanceState != null)
            m_cursorPosition = savedInstanceState.getInt("curpos", 0);

        // In the dual-pane mode, select the last artist browsed on the startup
        if (m_dualPaneMode) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            String lastartist = KaraokeApplication.getPrefs().getLastCollectionArtist();
            int first_nonnull_artist = 0;    // Position of the first artist not nulled

            if (savedInstanceState == null) {
                for (int i = 0; i < m_adapter.getCount(); i++) {
                    String artist = m_adapter.getItemValue(i);
                    if (artist != null) {
                        if (lastartist != null && lastartist.equals(artist)) {
                            m_cursorPosition = i;
                            break;
                        }
                        if (first_nonnull_artist == 0)
                            first_nonnull_artist = i;
                    }
                }

                // The last artist does no longer exist or null. Select the first item with a name
                if (m_cursorPosition == 0)
                    m_cursorPosition = first_nonnull_artist;
            }

            setSelection(m_cursorPosition);

            // Autoload the songs
            showSongs();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curpos", m_cursorPosition);
    }

    // Shows the list of authors starting with a specifed literal, e.g. "E" -> Eagles, Elbow
    public boolean showArtistsFrom(String literal) {
        // Fill the list and install the adapter
        List<String> entries = KaraokeApplication.getDB().listArtistsFrom(literal);

        // The adapter here has no alphabet, as we want just a few items
        m_adapter = new AlphabeticListAdapter(getActivity(),
                R.layout.listitem_collection_artist, entries, false);
        setListAdapter(m_adapter);

        // Set the padding between the entries
        getListView().setDividerHeight(2);

        return true;
    }

    // Shows the list of all authors
    public boolean showArtists() {

        // Fill the list and install the adapter
        List<String> entries = KaraokeApplication.getDB().listArtists();

        // Add the alphabet to separate the artists if needed
        m_adapter = new AlphabeticListAdapter(getActivity(),
                R.layout.listitem_collection_artist, entries, true);
        setListAdapter(m_adapter);

        // Set the padding between the entries
        getListView().setDividerHeight(2);

        return true;
    }

    // Shows the songs of the current artist
    public void showSongs() {
        // Some sanity check
        if (m_adapter == null || m_adapter.getCount() <= m_cursorPosition)
            return;

        // Separator pressed - ignore
        String artist = m_adapter.getItemValue(m_cursorPosition);
        if (artist == null)
            return;

        // Remember the last artist shown
        KaraokeApplication.getPrefs().setLastCollectionArtist(artist);

        // In the dual-pane mode show songs as a list fragment in the second frame; for the
        // single-pane mode - start a separate activity
        if (m_dualPaneMode) {
            getListView().setItemChecked(m_cursorPosition, true);
            CollectionSongsFragment songf = (CollectionSongsFragment)getFragmentManager().findFragmentById(R.id.fragment_songcol);
            // Replace the second frame if it is empty or shows another artist
            if (songf == null || songf.getShownArtist() == null || songf.getShownArtist().equals(artist) == false) {
                songf = CollectionSongsFragment.newInstance(artist);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_songcol, songf);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
        }
        else {
            Intent intent = new Intent(getActivity(), CollectionSongsActivity.class);
            Bundle b = new Bundle();
            b.putString("artist", artist);
            intent.putExtras(b);
            startActivity(intent);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        m_cursorPosition = position;
        showSongs();
    }

    class AlphabeticListAdapter extends ArrayAdapter<String> {
        // Map the thresholds to the displayed elements (for the alphabets between groups)
        private List<String> m_shownEntries = null;
        private List<Integer> m_origPosition = null;

        // Constructor: adds the alphabet to the new list
        public AlphabeticListAdapter(Context context, int textViewResourceId, List<String> entries, boolean add_letter_prefix) {
            super(context, textViewResourceId);
            m_shownEntries = entries;

            // Put the artists according to the names and put the alphabets when necessary
            Character last_char = 0;
            int last_item_pos = 0;
            m_origPosition = new ArrayList<>();
            for (String str : entries) {
                // Safety check - must not add empty strings, though they keep their place in entries
                if (str == null || str.length() == 0) {
                    last_item_pos++;
                    continue;
                }

                if (str.charAt(0) != last_char && add_letter_prefix) {
                    last_char = str.charAt(0);
                    add("- " + last_char.toString() + " -");
                    m_origPosition.add(-1);
                }

                add(str);
                m_origPosition.add(last_item_pos++);
            }
        }

        // Gets the value of the position
        public String getItemValue(int pos) {
            // Translate the position to the shown entry; leave the value NULL if it is the
            // alphabet separator
            int realpos = m_origPosition.get(pos);
            String s = realpos == -1 ? null : m_shownEntries.get(realpos);
            return s;
        }

        // Checks if the row at the position is not a separator
        @Override
        public boolean isEnabled(int position) {
            return position < m_origPosition.size() ? m_origPosition.get(position) != -1 : false;
        }

        // Creates the view for the position given and returns it
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView)super.getView(position, null, parent);

            // Use a different look for the alphabets: ArtistCollectionAlphabet and
            // ArtistCollectionRegular text styles
            if (position < m_origPosition.size()) {
                if (m_origPosition.get(position) == -1)
                    view.setTextAppearance(getContext(), R.style.ArtistCollectionAlphabet);
                else
                    view.setTextAppearance(getContext(), R.style.ArtistCollectionRegular);
            }

            return view;
        }
    }

}
