package analyticsdao;

import ru.belbevio.homecounters.model.analytic.AnalyticEvent;

/**
 * Writes to the AnalyticEvents table; AnalyticEventDaoImpl implements it in Room's generated style.
 */
public interface AnalyticEventDao {

    /**
     * Blocks the calling thread for one insert in its own transaction.
     */
    void insert(AnalyticEvent event);
}
