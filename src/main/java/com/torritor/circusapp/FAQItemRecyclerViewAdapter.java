/*
 * RecyclerView adapter that shows one row per ContentPage, with its title and its description.
 * Tapping a row's title toggles its description between shown and hidden. The adapter keeps the
 * list reference it was given and reads positions and the count from it.
 */
package com.torritor.circusapp;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvalia.mobileapilib.models.ContentPage;

import java.util.List;

public class FAQItemRecyclerViewAdapter extends RecyclerView.Adapter<FAQItemRecyclerViewAdapter.ViewHolder> {

        private final List<ContentPage> _faqs;

        public FAQItemRecyclerViewAdapter(List<ContentPage> faqs) {
            _faqs = faqs;
        }

        @Override
        public FAQItemRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                int viewType) {

            // attachToRoot is false because RecyclerView attaches the row view itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_faq_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final FAQItemRecyclerViewAdapter.ViewHolder holder, int position) {

            // Keeps the bound page on the holder.
            holder._faqItem = _faqs.get(position);

            holder._faqTitleView.setText(holder._faqItem.Title);
            holder._faqDescriptionView.setText(holder._faqItem.Description);
            holder._faqItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        @Override
        public int getItemCount() {
            return _faqs.size();
        }

        /**
         * An inner, non-static class, so each holder is tied to this adapter instance.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public final View _faqItemView;
            public final TextView _faqTitleView;
            public final TextView _faqDescriptionView;
            public ContentPage _faqItem;

            public ViewHolder(View view) {
                super(view);
                _faqItemView = view;
                _faqTitleView = (TextView) view.findViewById(R.id.faqTitle);
                _faqDescriptionView = (TextView) view.findViewById(R.id.faqDescription);

                // Set once per holder in the constructor because the toggle only uses the holder's
                // own description view.
                _faqTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // GONE becomes VISIBLE; VISIBLE or INVISIBLE becomes GONE.
                        if (_faqDescriptionView.getVisibility()==View.GONE)
                            _faqDescriptionView.setVisibility(View.VISIBLE);
                        else
                            _faqDescriptionView.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public String toString() {
                // Adds the current description text to the default holder string.
                return super.toString() + " '" + _faqDescriptionView.getText() + "'";
            }
        }
    }
