/*
 * Mutable holder of optional profile values in boxed types, sets, maps and lists; every field
 * starts null, which marks it as not set. Each setter only assigns the reference it is given,
 * without validating or copying it, so later changes to a passed collection show through this
 * object. Callers fill in whichever fields apply and read the public fields directly.
 */
package app.binary;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ProfileFields {
    public Integer level;
    public Integer sizeLimit;
    public Boolean enabled;

    public Long minId;
    public Long maxId;
    public Long lastSeen;
    public Long count;
    public Long pageSize;
    public Long startTime;
    public Long endTime;
    public Long firstSeen;
    public Long totalCost;

    public Set setA;
    public Set setB;
    public Set setC;

    public Map mapA;
    public Map attributes;

    public List listA;
    public List listB;
    public List listC;
    public List listD;
    public List entries;
    public List listE;
    public List listF;
    public List listG;

    public Integer rank;
    public Integer retryCount;

    public final void setListB(List list) {
        this.listB = list;
    }

    public final void setSetB(Set set) {
        this.setB = set;
    }

    public final void setListD(List list) {
        this.listD = list;
    }

    public final void setSizeLimit(Integer num) {
        this.sizeLimit = num;
    }

    public final void setRetryCount(Integer num) {
        this.retryCount = num;
    }

    public final void setListE(List list) {
        this.listE = list;
    }

    public final void setMaxId(Long l) {
        this.maxId = l;
    }

    public final void setMinId(Long l) {
        this.minId = l;
    }

    public final void setListA(List list) {
        this.listA = list;
    }

    public final void setFirstSeen(Long l) {
        this.firstSeen = l;
    }

    public final void setSetA(Set set) {
        this.setA = set;
    }

    public final void setLastSeen(Long l) {
        this.lastSeen = l;
    }

    public final void setListC(List list) {
        this.listC = list;
    }

    public final void setEntries(List list) {
        this.entries = list;
    }

    public final void setEnabled(Boolean bool) {
        this.enabled = bool;
    }

    public final void setTotalCost(Long l) {
        this.totalCost = l;
    }

    public final void setRank(Integer num) {
        this.rank = num;
    }

    public final void setListG(List list) {
        this.listG = list;
    }

    public final void setListF(List list) {
        this.listF = list;
    }

    public final void setCount(Long l) {
        this.count = l;
    }

    public final void setPageSize(Long l) {
        this.pageSize = l;
    }

    public final void setAttributes(Map map) {
        this.attributes = map;
    }

    public final void setSetC(Set set) {
        this.setC = set;
    }

    public final void setStartTime(Long l) {
        this.startTime = l;
    }

    public final void setEndTime(Long l) {
        this.endTime = l;
    }

    public final void setMapA(Map map) {
        this.mapA = map;
    }

    public final void setLevel(Integer num) {
        this.level = num;
    }
}
