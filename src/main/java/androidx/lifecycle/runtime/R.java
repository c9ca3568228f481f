package androidx.lifecycle.runtime;

/** A {@code R} class that provides internal library use resources. */
public final class R {
   private R() {}

   public static final class id {
      public static final int view_tree_lifecycle_owner = 2131231350;

      private id() {}
   }
}
