package ru.ip.server.logic.workflow;

import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Decides whether a MANUAL transition is authorized from how many of its access entries no longer
 * have a wait row.
 */
public enum TransitionStrategy {
	
	/** 
	 * Доступ авторизован, при голосе большинства участников (группы, пользователь).
	 * Представьте, что каждый участник дает свой голос: если проголосовало >= 50% - авторизован. Т.е.
	 * - если не указаны группы, участники, пользователь сгенерированный, то Majority самоавторизован;
	 * - если проголосовало 0 из 3 участников - не авторизован;
	 * - если проголосовало 1 из 3 - не авторизован;
	 * - если проголосовало 2 из 3 - авторизован;
	 * - если, например, проголосовало 7 из 11 - авторизован.
	 */
	MAJORITY{
		@Override
		AuthorizationStatus calculateOverallAuthorizationStatus(List<TransitionAccess> transitionAccessList, EntityDTO entity) {
			double voteScore = getVoteScore(transitionAccessList, entity);
			// A score of exactly 0.5 counts, so 1 vote out of 2 participants authorizes.
			return (voteScore>=0.5) ? AuthorizationStatus.AUTHORIZED : AuthorizationStatus.PENDING;
		}
	}, 
	/** 
	 * Доступ авторизован, при голосе всех участников (группы, пользователь).
	 * Представьте, что каждый участник дает свой голос: если проголосовали все - авторизован. Т.е.
	 * - если не указаны группы, участники, пользователь сгенерированный, то All самоавторизован;
	 * - если проголосовало 0 из 3 участников - не авторизован;
	 * - если проголосовало 2 из 3 - не авторизован;
	 * - если проголосовано 3 из 3 - авторизован;
	 * - если, например, проголосовало 10 из 11 - не авторизован.
	 */
	ALL{
		@Override
		AuthorizationStatus calculateOverallAuthorizationStatus(List<TransitionAccess> transitionAccessList, EntityDTO entity) {
			double voteScore = getVoteScore(transitionAccessList, entity);
			// The exact comparison is reliable because the score is exactly 1.0 only when no wait
			// rows remain, (n-0)/n.
			return (voteScore==1) ? AuthorizationStatus.AUTHORIZED : AuthorizationStatus.PENDING;
		}
	}, 
	/** 
	 * Доступ авторизован, если хотя бы один участник (группы, пользователь) голосует - он даёт доступ.
	 */
	ANY{
		@Override
		AuthorizationStatus calculateOverallAuthorizationStatus(List<TransitionAccess> transitionAccessList, EntityDTO entity) {
			// Unlike MAJORITY and ALL, an empty access list here stays PENDING.
			for(TransitionAccess transitionAccess : transitionAccessList) {
				if(transitionAccess.getAuthorizationStatus(entity)==AuthorizationStatus.AUTHORIZED) {
					return AuthorizationStatus.AUTHORIZED;
				}
			}
			return AuthorizationStatus.PENDING;
		}
	};
	
	abstract AuthorizationStatus calculateOverallAuthorizationStatus(List<TransitionAccess> transitionAccessList, EntityDTO entity);

    /**
     * Matching ignores case. A null or unknown text throws instead of returning a default.
     */
    public static TransitionStrategy fromString(String inpType) {
    	if (inpType != null) {
    		for (TransitionStrategy transitionStrategy : TransitionStrategy.values()) {
    			if (inpType.equalsIgnoreCase(transitionStrategy.name())) {
    				return transitionStrategy;
    			}
    		}
    	}
    	throw new IllegalArgumentException("No TransitionStrategy with text " + inpType + " found");
    }
    
	/**
	 * Returns the share of access entries with no remaining wait row. For example, 3 entries with
	 * 1 still waiting gives (3-1)/3 ≈ 0.667.
	 */
	private static double getVoteScore(List<TransitionAccess> transitionAccessList, EntityDTO entity) {	
		if(CommonUtils.isEmpty(transitionAccessList)) {
			// This makes MAJORITY and ALL pass when there are no entries.
			return 1; // нет участников - самоавторизация
		}
		final int accessListSize = transitionAccessList.size();
		final List<Integer> accessIds = transitionAccessList.stream()
			.map(ta->ta.getTransitionAccessId())
			.collect(Collectors.toList());
		Integer waitingCount = QueryUtils.select().from("entitytransitionwait")
			.where("transitionAccessId in (:_a_ids) and entityTypeId=:_et_id and entityId=:_e_id")
			.bind("_a_ids",  accessIds)
			.bind("_et_id", entity.getEntityTypeId())
			.bind("_e_id", entity.getId())
			.getCount();
		// Multiplying by 1.0 avoids integer division, which would turn 2/3 into 0.
		return (1.0*(accessListSize-waitingCount))/accessListSize;
	}
	
}
