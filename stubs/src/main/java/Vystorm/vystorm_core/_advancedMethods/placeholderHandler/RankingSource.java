/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the rows of a ranking. */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.List;
import java.util.UUID;

/** Supplies the top n rows of a ranking on each request. */
@FunctionalInterface
public interface RankingSource {
    List<Row> rows(int n);

    /** One ranked entry. */
    record Row(UUID id, String name, long value) { }
}
