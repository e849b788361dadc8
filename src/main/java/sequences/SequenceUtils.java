/*
 * Exposes sequence operations as static methods that Java callers can reach by this class name;
 * each method passes its arguments unchanged to one static call and returns that result, so all
 * behaviour lives in the callee.
 */
package sequences;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class SequenceUtils extends SequenceBase {
   /**
    * The Kotlin library's wrapper allows a single iteration; a second attempt throws
    * IllegalStateException.
    */
   public static Sequence constrainOnce(Sequence sequence) {
      // Unlike the others, this delegates to SequencesKt.
      return SequencesKt.constrainOnce(sequence);
   }

   public static Iterable iterate(Sequence sequence) {
      return SequenceBase.iterate(sequence);
   }

   public static int count(Sequence sequence) {
      return SequenceBase.count(sequence);
   }

   public static Sequence drop(Sequence sequence, int count) {
      return SequenceBase.drop(sequence, count);
   }

   public static Sequence filter(Sequence sequence, Function1 predicate) {
      return SequenceBase.filter(sequence, predicate);
   }

   // Overload taking a bit mask of omitted arguments that fall back to their defaults
   public static String joinToString(Sequence sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int defaultMask, Object marker) {
      // The mask and marker go through as given, so the callee decides which defaults apply.
      return SequenceBase.joinToString(sequence, separator, prefix, postfix, limit, truncated, transform, defaultMask, marker);
   }

   public static Sequence map(Sequence sequence, Function1 transform) {
      return SequenceBase.map(sequence, transform);
   }

   public static List toList(Sequence sequence) {
      return SequenceBase.toList(sequence);
   }
}
