package pl.net.cylator.eremiza.model;

parcelable MediaEntry;
