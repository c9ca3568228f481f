package androidx.lifecycle.viewmodel.savedstate;

/** A {@code R} class that provides internal library use resources. */
public final class R {
   private R() {}

   public static final class id {
      public static final int view_tree_saved_state_registry_owner = 2131231351;
      public static final int view_tree_view_model_store_owner = 2131231352;

      private id() {}
   }
}
