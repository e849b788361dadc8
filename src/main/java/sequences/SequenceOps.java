package sequences;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Stand-in for the sequence operation SequenceUtils.constrainOnce delegates to: it forwards to
 * Kotlin's kotlin.sequences.SequencesKt.
 */
public final class SequenceOps {
   private SequenceOps() {
   }

   public static Sequence constrainOnce(Sequence sequence) {
      return SequencesKt.constrainOnce(sequence);
   }
}
