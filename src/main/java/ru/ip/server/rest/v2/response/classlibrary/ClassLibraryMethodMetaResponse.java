package ru.ip.server.rest.v2.response.classlibrary;

/**
 * A method of a class library class: its simple signature and its return type.
 */
public class ClassLibraryMethodMetaResponse {

    private final String name;
    private final String returnType;

    public ClassLibraryMethodMetaResponse(String name, String returnType) {
        this.name = name;
        this.returnType = returnType;
    }

    public String getName() {
        return name;
    }

    public String getReturnType() {
        return returnType;
    }
}
