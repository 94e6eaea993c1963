/*
 * Binds a list of contacts to rows showing logo, phone number and country, and routes row taps
 * back through ContactListener as adapter positions. The caller turns a position into a number
 * with getPhoneNo, which reads the same list the rows were bound from.
 */
package tv.talbetro.talbetro.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.model.Contact;
import tv.talbetro.talbetro.widget.ImageLoaderImageView;

/**
 * Lists the support phone numbers, each with its country and logo; a tap on a row goes to the
 * listener with the row's position.
 */
public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

    public interface ContactListener {
        void onContactClick(int position);
    }

    /**
     * Each holder registers itself as its row's click listener once, when created, so rebinding it
     * to another contact needs no new listener.
     */
    static class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageLoaderImageView logoView;
        TextView numberView;
        TextView countryView;
        final ContactListener listener;

        ContactViewHolder(View itemView, ContactListener listener) {
            super(itemView);
            logoView = (ImageLoaderImageView) itemView.findViewById(R.id.imageView);
            numberView = (TextView) itemView.findViewById(R.id.textViewNumber);
            countryView = (TextView) itemView.findViewById(R.id.textViewCountry);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it matches the row's current place; it is
            // RecyclerView.NO_POSITION while the row is being removed.
            listener.onContactClick(getAdapterPosition());
        }
    }

    private LayoutInflater inflater;
    /**
     * Kept by reference, so the rows reflect the caller's changes to this list once the adapter is
     * notified.
     */
    private ArrayList<Contact> contacts;
    private ContactListener listener;

    public ContactAdapter(Context context, ArrayList<Contact> contacts, ContactListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.contacts = contacts;
        this.listener = listener;
    }

    /**
     * A position outside the list, NO_POSITION included, throws IndexOutOfBoundsException.
     */
    public String getPhoneNo(int position) {
        return contacts.get(position).number;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactViewHolder(inflater.inflate(R.layout.item_contact, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        Contact contact = contacts.get(position);
        holder.logoView.setImageUrl(contact.logo);
        holder.numberView.setText(contact.number);
        holder.countryView.setText(contact.country);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }
}
