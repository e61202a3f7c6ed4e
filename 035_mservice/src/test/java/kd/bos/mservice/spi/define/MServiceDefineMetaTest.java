/*
 * Exercises MServiceDefineMeta and JavaType without any runtime: building a define from class
 * names, mapping Java type names to JavaType, and the order in which getMethods returns methods.
 * The nested VoucherService pair gives of() overloaded, boxed and non-public methods to read.
 */
package kd.bos.mservice.spi.define;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.mservice.spi.define.MServiceDefineMeta.MethodDefine;
import kd.bos.mservice.spi.define.MServiceDefineMeta.ParamDefine;

class MServiceDefineMetaTest {

    public interface VoucherService {
        String save(String number, int count);
    }

    /**
     * Besides the interface method, it adds a save overload taking a List, audit with a boxed
     * Long, and a package-private method.
     */
    public static class VoucherServiceImpl implements VoucherService {
        @Override
        public String save(String number, int count) {
            return number + count;
        }

        public void save(List<String> numbers) {
        }

        public long audit(Long id) {
            return id;
        }

        void hidden() {
        }
    }

    @Test
    void ofReadsPublicMethodsOfTheImplementationIntoSortedDefines() {
        // The protocols are given with a repeat and out of order, to check that they come back
        // deduplicated and sorted.
        MServiceDefineMeta meta = MServiceDefineMeta.of("Voucher", "fi",
                VoucherService.class.getName(), VoucherServiceImpl.class.getName(),
                new String[] {"http", "dubbo", "http"}, new String[] {"javaobj"},
                new String[] {"gl"}, "voucher service");

        assertEquals("fi.Voucher", meta.getServiceName());
        // The package is that of the nested classes, which is this test's package.
        assertEquals("kd.bos.mservice.spi.define", meta.getPkg());
        assertEquals(List.of("dubbo", "http"), List.copyOf(meta.getTransProtocolTypes()));
        List<String> signatures = meta.getMethods().stream().map(MServiceDefineMetaTest::signature)
                .collect(Collectors.toList());
        // Methods come from the implementation and not only from the interface, since audit
        // appears, while hidden is left out because it is not public. save(List) maps to OBJECT,
        // and the one-parameter save sorts before the two-parameter one.
        assertEquals(List.of("audit(LONG)", "save(OBJECT)", "save(STRING,INT)"), signatures);
    }

    @Test
    void ofGivesNullWhenAClassCannotBeLoaded() {
        // The interface name cannot be loaded, so of gives null rather than throwing.
        assertNull(MServiceDefineMeta.of("Voucher", "fi", "no.such.Service", VoucherServiceImpl.class.getName(),
                new String[0], new String[0], null, null));
    }

    @Test
    void getTypeMapsPrimitivesBoxedTypesAndConstantNames() {
        assertEquals(JavaType.INT, JavaType.getType("int"));
        assertEquals(JavaType.INT, JavaType.getType("java.lang.Integer"));
        assertEquals(JavaType.CHAR, JavaType.getType("java.lang.Character"));
        assertEquals(JavaType.STRING, JavaType.getType("java.lang.String"));
        // ParamDefine stores name() and reads it back through getType
        for (JavaType type : JavaType.values()) {
            ParamDefine param = new ParamDefine();
            param.withType(type);
            assertEquals(type, param.type());
        }
    }

    @Test
    void getTypeGivesObjectForArraysGenericsClassesAndUnknownNames() {
        // Arrays, generics and unknown names have no table entry; integer differs in text from
        // both int and INT, so it gets OBJECT too.
        assertEquals(JavaType.OBJECT, JavaType.getType("int[]"));
        assertEquals(JavaType.OBJECT, JavaType.getType("java.util.List<java.lang.String>"));
        assertEquals(JavaType.OBJECT, JavaType.getType("kd.bos.Voucher"));
        assertEquals(JavaType.OBJECT, JavaType.getType("integer"));
        assertEquals(JavaType.OBJECT, JavaType.getType(null));
    }

    @Test
    void getMethodsOrdersByNameThenParamCountThenTypedBeforeBody() {
        MServiceDefineMeta meta = new MServiceDefineMeta();
        // The cast selects the one-element varargs form, which produces one parameter with no
        // type.
        meta.addMethod(method("query", (JavaType) null));
        meta.addMethod(method("query", JavaType.STRING, JavaType.INT));
        meta.addMethod(method("query", JavaType.STRING));
        meta.addMethod(method("audit", JavaType.LONG));
        List<String> signatures = meta.getMethods().stream().map(MServiceDefineMetaTest::signature)
                .collect(Collectors.toList());
        // Methods with the same name sort by parameter count, and at equal count a typed parameter
        // list comes before one whose type is null.
        assertEquals(List.of("audit(LONG)", "query(STRING)", "query(null)", "query(STRING,INT)"), signatures);
    }

    @Test
    void getMethodsSortsManyMethodsWithRepeatedSignatures() {
        MServiceDefineMeta meta = new MServiceDefineMeta();
        // i % 3 gives m0 for i = 0, 3 … 30 (11 times), m1 for 1 … 31 (11 times) and m2 for 2 … 29
        // (10 times), which is the expected split once methods are grouped by name.
        for (int i = 0; i < 32; i++) {
            meta.addMethod(method("m" + (i % 3)));
        }
        String[] names = meta.getMethods().stream().map(MethodDefine::getServiceMethodName).toArray(String[]::new);
        String[] expected = new String[32];
        for (int i = 0; i < 32; i++) {
            expected[i] = i < 11 ? "m0" : i < 22 ? "m1" : "m2";
        }
        assertArrayEquals(expected, names);
    }

    private static MethodDefine method(String name, JavaType... types) {
        MethodDefine method = new MethodDefine();
        method.setServiceMethodName(name);
        for (JavaType type : types) {
            ParamDefine param = new ParamDefine();
            // A null type leaves the parameter without a type string, so signature prints it as
            // null.
            if (type != null) {
                param.withType(type);
            }
            method.addServiceMethodParam(param);
        }
        return method;
    }

    private static String signature(MethodDefine method) {
        return method.getServiceMethodName() + "(" + method.getServiceMethodParam().stream()
                .map(ParamDefine::getTypeStr).map(String::valueOf).collect(Collectors.joining(",")) + ")";
    }
}
