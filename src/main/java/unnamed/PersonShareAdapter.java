/*
 * Shows a read-only list of DetailItem entries, each row giving a name, an amount and a title. No
 * selection or click handling is attached.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivevo.coopMIS.R;

import java.util.List;

public class PersonShareAdapter extends RecyclerView.Adapter{

    private Context context;
    private List<DetailItem> persons;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindHolder((PersonShareViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int t) {

        return createHolder(parent, t);
    }

    public PersonShareAdapter(Context context, List<DetailItem> persons) {
        this.context = context;
        this.persons = persons;
    }

    public class PersonShareViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView amount;
        TextView title;

        public PersonShareViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            amount = view.findViewById(R.id.amount);
            // This id comes from the support library's R class, not the app's R, so
            // item_person_share must use that id for the title view.
            title = view.findViewById(android.support.v4.R.id.title);
        }
    }

    public PersonShareAdapter.PersonShareViewHolder createHolder(final ViewGroup parent, int t)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_person_share, parent, false);

        return new PersonShareAdapter.PersonShareViewHolder(view);
    }

    public void bindHolder(final PersonShareAdapter.PersonShareViewHolder holder, int position)
    {
        final DetailItem person = persons.get(position);

        holder.name.setText(person.getName());
        // String.valueOf turns the amount into text, so the amount shows without formatting or
        // currency.
        holder.amount.setText(String.valueOf(person.getAmount()));
        holder.title.setText(person.getTitle());
    }

    @Override
    public int getItemCount() {
        // One row per DetailItem in the list held by reference.
        return persons.size();
    }
}
