// Expression and query grammar of the algo engine; input is upper-cased by NoCaseStringStream.
grammar G;

singleExpression : namedExpression EOF ;

query : queryNoWith EOF ;

queryNoWith : queryTerm queryOrganization #singleInsertQuery ;

queryOrganization
    : (ORDER BY order+=sortItem (COMMA order+=sortItem)*)?
      (limit=LIMIT INTEGER_VALUE (COMMA INTEGER_VALUE)?)?
    ;

queryTerm
    : queryPrimary                                                        #queryTermDefault
    | left=queryTerm operator=UNION setQuantifier? right=queryTerm        #setOperation
    ;

queryPrimary : querySpecification #queryPrimaryDefault ;

sortSet : order+=sortItem (COMMA order+=sortItem)* EOF ;

sortItem : expression ordering=(ASC | DESC)? ;

querySpecification
    : SELECT setQuantifier? namedExpressionSeq fromClause?
      (WHERE where=booleanExpression)? aggregation? (HAVING having=booleanExpression)?
    ;

fromClause : FROM relation (COMMA relation)* ;

aggregation : GROUP BY groupingExpressions+=expression (COMMA groupingExpressions+=expression)* ;

setQuantifier : DISTINCT | ALL ;

relation
    : left=relation (CROSS JOIN right=relation | joinType JOIN right=relation joinCriteria?) #joinRelation
    | relationPrimary                                                                        #relationDefault
    ;

joinType : INNER? | LEFT OUTER? | RIGHT OUTER? | FULL OUTER? ;

joinCriteria : ON booleanExpression ;

relationPrimary : tableIdentifier (AS? strictIdentifier)? #tableName ;

tableIdentifier : (db=identifier DOT)? table=identifier ;

namedExpression : expression (AS? (identifier | qualifiedName))? ;

namedExpressionSeq : namedExpression (COMMA namedExpression)* ;

expression : booleanExpression ;

booleanExpression
    : NOT booleanExpression                                         #logicalNot
    | predicated                                                    #booleanDefault
    | left=booleanExpression operator=AND right=booleanExpression   #logicalBinary
    | left=booleanExpression operator=OR right=booleanExpression    #logicalBinary
    ;

predicated : valueExpression predicate? ;

predicate
    : NOT? kind=IN LPAREN expression (COMMA expression)* RPAREN
    | NOT? kind=LIKE pattern=valueExpression
    | IS NOT? kind=NULL
    ;

valueExpression
    : primaryExpression                                                                  #valueExpressionDefault
    | operator=(MINUS | PLUS) valueExpression                                            #arithmeticUnary
    | left=valueExpression operator=(ASTERISK | SLASH | PERCENT) right=valueExpression   #arithmeticBinary
    | left=valueExpression operator=(PLUS | MINUS) right=valueExpression                 #arithmeticBinary
    | left=valueExpression CONCAT_PIPE right=valueExpression                             #stringAdd
    | left=valueExpression comparisonOperator right=valueExpression                      #comparison
    ;

primaryExpression
    : CASE whenClause+ (ELSE elseExpression=expression)? END                        #searchedCase
    | CASE valueExpression whenClause+ (ELSE elseExpression=expression)? END        #simpleCase
    | CAST LPAREN expression AS dataType RPAREN                                     #cast
    | constant                                                                      #constantDefault
    | ASTERISK                                                                      #star
    | qualifiedName DOT ASTERISK                                                    #star
    | LPAREN expression (COMMA expression)+ RPAREN                                  #tuple
    | qualifiedName LPAREN (setQuantifier? expression (COMMA expression)*)? RPAREN  #functionCall
    | QUESTION                                                                      #question
    | identifier                                                                    #columnReference
    | base=primaryExpression DOT fieldName=identifier                               #dereference
    | LPAREN expression RPAREN                                                      #parenthesizedExpression
    ;

constant
    : NULL                #nullLiteral
    | identifier STRING   #typeConstructor
    | number              #numericLiteral
    | booleanValue        #booleanLiteral
    | STRING              #stringLiteral
    ;

comparisonOperator : EQ | NEQ | NEQJ | LT | LTE | GT | GTE ;

booleanValue : TRUE | FALSE ;

dataType : identifier (LPAREN INTEGER_VALUE (COMMA INTEGER_VALUE)* RPAREN)? #primitiveDataType ;

whenClause : WHEN condition=expression THEN result=expression ;

qualifiedName : identifier (DOT identifier)* ;

identifier : strictIdentifier ;

strictIdentifier
    : IDENTIFIER         #unquotedIdentifier
    | quotedIdentifier   #quotedIdentifierAlternative
    | nonReserved        #unquotedIdentifier
    ;

quotedIdentifier : BACKQUOTED_IDENTIFIER ;

number
    : DECIMAL_VALUE      #decimalLiteral
    | INTEGER_VALUE      #integerLiteral
    | BIGINT_LITERAL     #bigIntLiteral
    | SMALLINT_LITERAL   #smallIntLiteral
    | TINYINT_LITERAL    #tinyIntLiteral
    | DOUBLE_LITERAL     #doubleLiteral
    ;

nonReserved : ASC | DESC | LEFT | RIGHT ;

SELECT : 'SELECT' ;
FROM : 'FROM' ;
AS : 'AS' ;
ALL : 'ALL' ;
DISTINCT : 'DISTINCT' ;
WHERE : 'WHERE' ;
GROUP : 'GROUP' ;
BY : 'BY' ;
HAVING : 'HAVING' ;
ORDER : 'ORDER' ;
LIMIT : 'LIMIT' ;
NOT : 'NOT' | '!' ;
NULL : 'NULL' ;
IS : 'IS' ;
OR : 'OR' ;
AND : 'AND' ;
IN : 'IN' ;
TRUE : 'TRUE' ;
FALSE : 'FALSE' ;
LIKE : 'LIKE' ;
CASE : 'CASE' ;
WHEN : 'WHEN' ;
THEN : 'THEN' ;
ELSE : 'ELSE' ;
ASC : 'ASC' ;
DESC : 'DESC' ;
END : 'END' ;
CAST : 'CAST' ;
JOIN : 'JOIN' ;
INNER : 'INNER' ;
LEFT : 'LEFT' ;
RIGHT : 'RIGHT' ;
FULL : 'FULL' ;
OUTER : 'OUTER' ;
CROSS : 'CROSS' ;
ON : 'ON' ;
LPAREN : '(' ;
RPAREN : ')' ;
COMMA : ',' ;
DOT : '.' ;
UNION : 'UNION' ;
EQ : '=' | '==' ;
NEQ : '<>' ;
NEQJ : '!=' ;
LT : '<' ;
LTE : '<=' ;
GT : '>' ;
GTE : '>=' ;
PLUS : '+' ;
MINUS : '-' ;
ASTERISK : '*' ;
SLASH : '/' ;
PERCENT : '%' ;
CONCAT_PIPE : '||' ;
QUESTION : '?' ;

STRING
    : '\'' ( ~('\'' | '\\') | ('\\' .) )* '\''
    | '"' ( ~('"' | '\\') | ('\\' .) )* '"'
    ;

BIGINT_LITERAL : DIGIT+ 'L' ;
SMALLINT_LITERAL : DIGIT+ 'S' ;
TINYINT_LITERAL : DIGIT+ 'Y' ;
INTEGER_VALUE : DIGIT+ ;
DECIMAL_VALUE : DIGIT+ '.' DIGIT* | '.' DIGIT+ ;
DOUBLE_LITERAL : (DIGIT+ ('.' DIGIT*)? | '.' DIGIT+) 'D' ;

IDENTIFIER : (LETTER | DIGIT | '_' | '$')+ ;

BACKQUOTED_IDENTIFIER : '`' ( ~'`' | '``' )* '`' ;

fragment DIGIT : [0-9] ;
fragment LETTER : [A-Z] | ~[\u0000-\u007F] ;

WS : [ \r\n\t]+ -> channel(HIDDEN) ;

UNRECOGNIZED : . ;
