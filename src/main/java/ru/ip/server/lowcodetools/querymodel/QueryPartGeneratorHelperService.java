/*
 * Works out the order in which a query part's joins can be written, starting from the single root
 * alias and following links from alias1 to alias2.
 */
package ru.ip.server.lowcodetools.querymodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.lowcodetools.querymodel.model.Join;
import ru.ip.server.lowcodetools.querymodel.model.QueryPart;

public class QueryPartGeneratorHelperService {

	/**
	 * The root appears as alias1 in some join but never as alias2. Joins a-b and b-c give [a, b]
	 * minus {b, c} = [a]; zero or several candidates throw.
	 */
	public String getRootTableAlias(QueryPart query){
		List<String> allAliases = query.getJoins().stream()
				.map(Join::getTableAlias1)
				.distinct()
				.collect(Collectors.toList());
		query.getJoins().forEach(join -> allAliases.remove(join.getTableAlias2()));
		if(allAliases.size() != 1)
			throw new ValidationException("Failed calculate root table alias");
		return allAliases.get(0);
	}

	public List<Join> orderJoins(QueryPart query) {

		int loopCounter = 0;
		List<Join> sourceJoins = new ArrayList<>(query.getJoins());

		Set<String> rootAliases = new LinkedHashSet<>();
		rootAliases.add(getRootTableAlias(query));

		List<Join> orderedJoins = new ArrayList<>();

		// Each sweep adds the joins whose alias1 is already reachable and marks their alias2 as
		// reachable. A join that is never reached keeps the loop running until sweep 1001, which
		// throws.
		while(sourceJoins.size() != orderedJoins.size()) {
			for(Join sourceJoin : sourceJoins) {

				if(rootAliases.contains(sourceJoin.getTableAlias1())) {
					if(!orderedJoins.contains(sourceJoin))
						orderedJoins.add(sourceJoin);
					rootAliases.add(sourceJoin.getTableAlias2());
				}
			}

			// todo учитывать подключенные таблицы для правильного определения корневой таблицы
			// todo lock на выполнение

			if(++loopCounter > 1000)
				throw new ServerException("Failed calculate joins order, max iterations exceeded");
		}

		return orderedJoins;
	}
}
