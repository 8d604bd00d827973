package de.seldelia.infoman.handler.wwt;

class Transformer {
    /**
     * @return transformed input value
     */
    Number transform(Number number) {
        return number;
    }
}
