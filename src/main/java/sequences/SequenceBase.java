package sequences;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Stand-in for the sequence helpers SequenceUtils builds on: each static method forwards to
 * Kotlin's kotlin.sequences.SequencesKt.
 */
public class SequenceBase {
   public static Sequence constrainOnce(Sequence sequence) {
      return SequencesKt.constrainOnce(sequence);
   }

   public static Iterable iterate(Sequence sequence) {
      return SequencesKt.asIterable(sequence);
   }

   public static int count(Sequence sequence) {
      return SequencesKt.count(sequence);
   }

   public static Sequence drop(Sequence sequence, int count) {
      return SequencesKt.drop(sequence, count);
   }

   public static Sequence filter(Sequence sequence, Function1 predicate) {
      return SequencesKt.filter(sequence, predicate);
   }

   // defaultMask and marker follow Kotlin's $default convention (SequencesKt.joinToString$default, which
   // javac cannot call): bit i set means argument i after the sequence is omitted and takes its default
   public static String joinToString(Sequence sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int defaultMask, Object marker) {
      if ((defaultMask & 1) != 0) separator = ", ";
      if ((defaultMask & 2) != 0) prefix = "";
      if ((defaultMask & 4) != 0) postfix = "";
      if ((defaultMask & 8) != 0) limit = -1;
      if ((defaultMask & 16) != 0) truncated = "...";
      if ((defaultMask & 32) != 0) transform = null;
      return SequencesKt.joinToString(sequence, separator, prefix, postfix, limit, truncated, transform);
   }

   public static Sequence map(Sequence sequence, Function1 transform) {
      return SequencesKt.map(sequence, transform);
   }

   public static List toList(Sequence sequence) {
      return SequencesKt.toList(sequence);
   }
}
