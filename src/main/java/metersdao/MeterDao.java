package metersdao;

import java.util.List;

import ru.belbevio.homecounters.model.entity.Meter;
import ru.belbevio.homecounters.model.entity.UserMeterInfo;

/**
 * Queries on the Meter and UserMeterInfo tables; MeterDaoImpl implements them in Room's
 * generated style.
 */
public interface MeterDao {

    void insertMeter(Meter meter);

    List<Meter> getUnsentMeters();

    /** The latest packet stored for the meter, or null. */
    Meter getLatestMeter(String meterUId);

    /** Marks the packets stored up to the given time as sent. */
    void markSent(long timestamp);

    void deleteSentMeters();

    /** The user's meters in the order they were added. */
    List<UserMeterInfo> getUserMeters();

    void insertUserMeter(UserMeterInfo userMeterInfo);

    void deleteUserMeter(String meterUId);

    void updateDescription(String meterUId, String description);
}
