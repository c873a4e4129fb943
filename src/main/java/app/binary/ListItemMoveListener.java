/*
 * Click handler that moves one BuffConfig one slot up or down in a shared list and then redraws
 * the container through MainActivity.renderMoveList.
 */
package app.binary;

import android.widget.LinearLayout;

import com.m1i.lli.MainActivity;

import java.util.ArrayList;

// 매개변수
// 0 : 위로
// 1 : 아래로
public final class ListItemMoveListener implements android.view.View.OnClickListener {
    public final int direction;
    public final ArrayList items;
    public final int position;
    public final LinearLayout container;
    public final MainActivity activity;

    public ListItemMoveListener(ArrayList items, int position, LinearLayout container, MainActivity activity, int direction) {
        super();
        this.direction = direction;
        this.items = items;
        this.position = position;
        this.container = container;
        this.activity = activity;
    }

    public final void onClick(android.view.View view) {
        // Any direction other than 0 moves down. Moving up needs position >= 1, because index
        // position-1 must exist; in [A,B,C], position 1 gives [B,A,C].
        switch(this.direction) {
            case 0: {
                BuffConfig item = (BuffConfig)this.items.remove(this.position);
                this.items.add(this.position - 1, item);
                MainActivity.renderMoveList(this.container, this.items, this.activity);
                break;
            }
            // Moving down reinserts at position+1 in the shortened list, so position must be below
            // the last index; in [A,B,C], position 1 gives [A,C,B].
            default: {
                BuffConfig item = (BuffConfig)this.items.remove(this.position);
                this.items.add(this.position + 1, item);
                MainActivity.renderMoveList(this.container, this.items, this.activity);
                break;
            }
        }
    }
}
