/*
 * Dispatches clicks by the kind fixed at construction. Kind 0 matches the clicked view against
 * three views of an AlertButtons holder, sends the paired Message, and then always sends message 1 through
 * holder.handler. Kind 1 calls invoke() on its target. Any other kind collapses the Toolbar's expanded
 * action view when it holds one.
 */
package app.event;

import android.os.Message;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.event.AlertButtons;

import kotlin.jvm.functions.Function0;

public final class ActionClickListener implements View.OnClickListener {
   public final int kind;
   public final Object target;

   public ActionClickListener(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public void onClick(View view) {
      int kind = this.kind;
      Object target = this.target;
      switch (kind) {
         case 0:
            AlertButtons holder = (AlertButtons) target;
            Message message;
            // A view matches only when its paired field is non-null. An unmatched click sends
            // nothing here but still sends the message below.
            if (view == holder.positiveButton && holder.positiveMessage != null) {
               message = Message.obtain(holder.positiveMessage);
            } else if (view == holder.negativeButton && holder.negativeMessage != null) {
               message = Message.obtain(holder.negativeMessage);
            } else if (view == holder.neutralButton && holder.neutralMessage != null) {
               message = Message.obtain(holder.neutralMessage);
            } else {
               message = null;
            }

            if (message != null) {
               message.sendToTarget();
            }

            holder.handler.obtainMessage(1, holder.dialog).sendToTarget();
            return;
         case 1:
            ((Function0)target).invoke();
            return;
         default:
            ((Toolbar)target).collapseActionView();
      }
   }
}
