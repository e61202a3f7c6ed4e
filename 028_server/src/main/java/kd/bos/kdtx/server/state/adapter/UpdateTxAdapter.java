/*
 * Gives a state read and write access to its transaction type code.
 */
package kd.bos.kdtx.server.state.adapter;

/**
 * The transaction type (DtxType code) of a state.
 */
public interface UpdateTxAdapter {

    int getTxType();

    void setTxType(int txType);
}
